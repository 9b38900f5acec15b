/*
 * Spring MVC controller for station REST endpoints, each mapped under both "/rs/svc/station" and
 * "station": create, delete, fetch, connect, move, monitor and stop-monitor. Create and delete
 * change the local station table and, when the data center type is 1 and the domain type is 1,
 * copy the same request to remote POPs through sendStationReq. That method either fans out in
 * parallel through FSManager futures or sends the requests one after another. Connect and move
 * first decide whether this leg serves the station; if not, they add coreIp and proxy to the
 * request map and forward it to a POP's FE. Every handler first puts the station id into the MDC
 * "tid" key, so log lines on the request thread carry it.
 */
package com.syratec.voiceAPIService.controller;

import com.syratec.voiceAPIService.common.Retry;
import com.syratec.voiceAPIService.common.TrackExecutionTime;
import com.syratec.voiceAPIService.db.DBResultModel;
import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigDomainTable;
import com.syratec.voiceAPIService.db.tables.ConfigFarm;
import com.syratec.voiceAPIService.db.tables.ConfigFarmTable;
import com.syratec.voiceAPIService.db.tables.ConfigFeatureTable;
import com.syratec.voiceAPIService.db.tables.ConfigPop;
import com.syratec.voiceAPIService.db.tables.ConfigPopTable;
import com.syratec.voiceAPIService.db.tables.ConfigStation;
import com.syratec.voiceAPIService.db.tables.ConfigStationTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.ConfManager;
import com.syratec.voiceAPIService.manager.ExceptionManager;
import com.syratec.voiceAPIService.manager.FEEnvManager;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.model.station.GetStationModel;
import com.syratec.voiceAPIService.model.station.PostStationModel;
import com.syratec.voiceAPIService.model.station.StationConnectModel;
import com.syratec.voiceAPIService.model.station.StationMonitorModel;
import com.syratec.voiceAPIService.model.station.StationMoveModel;
import com.syratec.voiceAPIService.model.station.StationStopMonitorModel;
import com.syratec.voiceAPIService.view.ResponseView;

import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class StationController extends BaseController {

	/**
	 * Used both in the route mappings and when building POP URLs, so create and delete requests
	 * sent on to a POP reach the same endpoint on the remote FE.
	 */
	private static final String STATION_PREFIX = "/rs/svc/station";
	private static final Logger logger = LoggerFactory.getLogger(StationController.class);
	/**
	 * Shared ExceptionManager singleton; thrw is called with code 1000001 when a local create or
	 * delete fails.
	 */
	private static final ExceptionManager exception = ExceptionManager.instance();
    
    public StationController(){
        logger.debug("Starting station controller ");
    }

    /**
     * Writes the local row first, then copies the create to POPs. The HTTP result depends only on
     * the local DB error code, never on the POP replies.
     */
    @ApiOperation("create a new station")
    @RequestMapping(value = {STATION_PREFIX + "/{stationId:.+}", "station/{stationId:.+}"},
        method = RequestMethod.POST)
    public @ResponseBody
    String postStationStationId(
        @PathVariable("stationId") String stationId,
        @RequestBody PostStationModel model) throws Exception {

        ResponseView view;

		// MDC is thread-local, so every later log line on this request thread includes
		// "|stationId:<id>".
		MDC.put("tid", "|stationId:" + stationId);
		
        // The local insert runs before any POP work, but its result is only checked at the end.
        // POP replication is therefore attempted even when this insert failed.
        DBResultModel result = ConfigStationTable.instance().add(stationId, model.getDomainId(),
        		model.getSipUsername(), model.getHa1(), model.getPassword(),
        		model.getStationType(), model.getUri(), model.getNumber(), model.getCodecId(),
        		model.getPrimaryRegion(), model.getBackupRegion());
        // Replication to POPs happens only in data center type 1 and only for domains of type 1.
        // Other setups just get the local insert.
        if(ConfManager.instance().getDataCenterType() == 1) {
            ConfigDomain domain = ConfigDomainTable.instance().get(model.getDomainId());
            if (domain != null && domain.getType() == 1) {
            	List<ConfigPop> pops = null; 
            	// Station type string picks the POP set: "pstn" copies to every POP tied to the
            	// station, and "softphone" copies only to the POPs of its primary and backup
            	// regions. Any other type leaves pops null, so nothing is sent.
            	if(model.getStationType().equals("pstn")) {
            		pops = ConfigPopTable.instance().getAllPopsByStationUid(stationId);
            	} else if(model.getStationType().equals("softphone")) { 
	                logger.debug("StationId:" + stationId + " Primary region:" + model.getPrimaryRegion() + " Backup region:" + model.getBackupRegion());
	                ConfigFarm farm = ConfigFarmTable.instance().getByStationUid(stationId);
	            	pops = new ArrayList<>();
	            	// A region equal to this instance's region is skipped, because the insert
	            	// above already covers this leg. Example: own region "east", primary "east",
	            	// backup "west" means only the west POP gets the request.
	            	if(StringUtils.isNotBlank(model.getPrimaryRegion()) && StringUtils.compare(model.getPrimaryRegion(), ConfManager.instance().getRegion()) !=0) {
	        			ConfigPop pop = ConfigPopTable.instance().getByRegion(farm.getFarmId(), model.getPrimaryRegion());
	        			if(pop != null) pops.add(pop);
	            	}
	            	if(StringUtils.isNotBlank(model.getBackupRegion()) && StringUtils.compare(model.getBackupRegion(), ConfManager.instance().getRegion()) !=0) {
	        			ConfigPop pop = ConfigPopTable.instance().getByRegion(farm.getFarmId(), model.getBackupRegion());
	        			if(pop != null) pops.add(pop);	            		
	            	}
            	}
            	// An empty or null POP list only logs at info level; the local result still
            	// decides the response.
            	if(pops != null && pops.size() > 0) {
            		sendStationReq(domain.getDomainUid(), stationId, pops, model, HttpMethod.POST);
                } else {
    		         logger.info("No POPs found for domain " + domain + " during station add ");
                }
            }
        }
        // Error code 0 from the local table is the only success condition.
        if (result.getErrorCode() == 0) {
            view = new ResponseView(200, "Successfully added station", "SUCCESS");
            return FEManager.instance().parseJson(view);
        } else {
        	// thrw is called with the failure text before the 500 view is built.
        	exception.thrw(1000001l, "Station add did not succeed at all locations");
            view = new ResponseView(500, "Error adding the station", "ERROR");
            return FEManager.instance().parseJson(view);
        }

    }

    /**
     * Loads the stored station so its numeric type and regions can choose the POPs. The delete
     * goes to the POPs before the local row is removed, which is the reverse of the create order.
     */
    @ApiOperation("delete station by stationId")
    @RequestMapping(value = {STATION_PREFIX + "/{stationId:.+}", "station/{stationId:.+}"}, method = RequestMethod.DELETE)
    public @ResponseBody
    String deleteStationStationId(@PathVariable("stationId") String stationId) throws Exception {

        ResponseView view;
		MDC.put("tid", "|stationId:" + stationId);
		
		// Both null and missing stations are reported through throwExceptionModel with 404, while
		// the returned view carries 500 and the raw station id.
		if (stationId == null) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "StationDeleteCanNotFindStationId",
					"Cannot find the station id in station delete api");
			view = new ResponseView(500, "Error getting the station details for the stationId", stationId);
			return FEManager.instance().parseJson(view);
		}
		
        ConfigStation station = ConfigStationTable.instance().get(stationId);
        if (station == null) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "StationDeleteCanNotFindStationId",
					"Cannot find the station in station delete api");
			view = new ResponseView(500, "Error getting the station details for the stationId", stationId);
			return FEManager.instance().parseJson(view);
        }

        if(ConfManager.instance().getDataCenterType() == 1) {
            // Looks the domain up with getByDomainId on the station's stored domain id, where
            // create uses get with the id from the request body.
            ConfigDomain domain = ConfigDomainTable.instance().getByDomainId(station.getDomainId());         	
            if (domain != null && domain.getType() == 1) {
    			List<ConfigPop> pops = null;
    			// Numeric types 2 and 3 follow the same two branches as "pstn" and "softphone" in
    			// the create path: all POPs of the station, or only the POPs of its remote primary
    			// and backup regions.
    			if(station.getType() == 2) {
    				pops = ConfigPopTable.instance().getAllPopsByStationUid(stationId);
    			} else if(station.getType() == 3) {
		            logger.debug("StationId:" + stationId + " Primary region:" + station.getPrimaryRegion() + " Backup region:" + station.getBackupRegion());
		            ConfigFarm farm = ConfigFarmTable.instance().getByStationUid(stationId);
	    			ConfigPop primaryPop = null,backupPop = null;
	    			pops = new ArrayList<>();
	            	if(StringUtils.isNotBlank(station.getPrimaryRegion()) && StringUtils.compare(station.getPrimaryRegion(), ConfManager.instance().getRegion()) !=0)  {
	    			    primaryPop = ConfigPopTable.instance().getByRegion(farm.getFarmId(),station.getPrimaryRegion());
	            		if(primaryPop !=null) pops.add(primaryPop);
	            	}
            		if(StringUtils.isNotBlank(station.getBackupRegion()) && StringUtils.compare(station.getBackupRegion(), ConfManager.instance().getRegion()) !=0) {
	    			    backupPop = ConfigPopTable.instance().getByRegion(farm.getFarmId(), station.getBackupRegion());
	            		if(backupPop !=null) pops.add(backupPop);
	            	}
    			}
                if(pops != null && pops.size() > 0) {
                	// DELETE has no body, so the model passed on is null.
                	sendStationReq(domain.getDomainUid(), stationId, pops, null, HttpMethod.DELETE);
                }
            }
        }
        // The local delete runs after the POP sends, whatever those sends returned, because
        // sendStationReq only logs failures.
        DBResultModel result = ConfigStationTable.instance().delete(stationId);
        if (result.getErrorCode() == 0) {
            view = new ResponseView(200, "Successfully deleted the station", "SUCCESS");
            return FEManager.instance().parseJson(view);
        } else {
        	// The message is the table's error string with the id appended, e.g. a station "s1"
        	// yields "<error> [s1]".
        	exception.thrw(1000001l, result.getErrorString()+ " [" + stationId +"]");
            view = new ResponseView(500, "Error deleting the station", "ERROR");
            return FEManager.instance().parseJson(view);
        }
    }

    /**
     * Returns the JSON of a GetStationModel built from the table row. No null check is done here,
     * so a missing station is handled inside get or GetStationModel.
     */
    @ApiOperation("get station by stationId")
    @RequestMapping(value = {STATION_PREFIX + "/{stationId:.+}", "station/{stationId:.+}"},
        method = RequestMethod.GET)
    public @ResponseBody
    String getStationStationId(@PathVariable("stationId") String stationId) throws Exception {

		MDC.put("tid", "|stationId:" + stationId);

        return FEManager.instance().parseJson(new GetStationModel(ConfigStationTable.instance().get(stationId, true)));        
    }

    /**
     * Routes a call connect for a station. PSTN stations (type 2) are tried at POPs matched by
     * provider IP. Type 3 stations are connected on the leg of their primary region, then their
     * backup region. Any other type, or a PSTN request that no POP accepted, is connected locally.
     */
    @TrackExecutionTime
    @ApiOperation("connect to the station")
    @RequestMapping(value = {
        STATION_PREFIX + "/{stationId:.+}/event/{eventId}/connect",
        "station/{stationId:.+}/event/{eventId}/connect"}, method = RequestMethod.PUT)
    public @ResponseBody
    String connect(@PathVariable("stationId") String stationId,
        @PathVariable("eventId") String eventId,
        @RequestBody Map<String, String> data) throws Exception {
        ResponseView view;

		MDC.put("tid", "|stationId:" + stationId);
		
		// Same not-found handling as delete: 404 to throwExceptionModel, 500 in the returned view.
		if (stationId == null) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "StationConnectCanNotFindStationId",
					"Cannot find the station id in station connect api");
			view = new ResponseView(500, "Error getting the station details for the stationId", stationId);
			return FEManager.instance().parseJson(view);
		}

        ConfigStation station = ConfigStationTable.instance().get(stationId);
        if (station == null) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "StationConnectCanNotFindStationId",
					"Cannot find the station in station connect api");
			view = new ResponseView(500, "Error getting the station details for the stationId", stationId);
			return FEManager.instance().parseJson(view);
        }

        ConfigDomain domain = ConfigDomainTable.instance().getByDomainId(station.getDomainId());
		// Carries station, domain and, for type 3, farm into StationConnectModel.getView.
		HashMap<String, Object> objMap = new HashMap<String, Object>();
		StationConnectModel model;
		ConfigPop pop = null;
		
        if (station.getType() == 2) {
        	// Forwarding by provider IP needs data center type 1, domain type 1 and a providerIp
        	// value that is present, not empty and not "0". Otherwise the request falls through to
        	// the local connect at the end.
        	if(ConfManager.instance().getDataCenterType() == 1 && domain!=null && domain.getType() == 1 && data.get("providerIp") != null &&  !data.get("providerIp").isEmpty() && !data.get("providerIp").contentEquals("0")) { 
        		// providerIp may be a comma list. Example "a,b": the POP whose outbound proxy is
        		// "a" is tried first, and if there is none or it returns non-200, "b" is tried. If
        		// both fail, the code drops to the local connect.
        		String[] providerIps = data.get("providerIp").split(",");
        		for(String providerIp : providerIps) {
        			pop = ConfigPopTable.instance().getByOutboundProxy(providerIp);
        			if(pop != null) {
		        		data.put("proxy", pop.getOutboundProxy());
		        		data.put("coreIp", pop.getCoreVip());
		    			// The POP gets the original data plus its own outbound proxy and core VIP.
		    			// The first 200 reply is returned as is.
		    			view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, pop.getFeVip(), pop.getRegion(), stationId, data);	
		    			if(view.getHttpResponseCode() == 200)
		    				return FEManager.instance().parseJson(view);
        			}
	        		// Logged for every candidate that did not return 200, including one with no
	        		// matching POP. Removing proxy and coreIp keeps a failed POP's values out of
	        		// the next attempt and out of the local connect.
	        		logger.warn("Error locating/forwarding PSTN connect request to the POP based on providerIp: [" + providerIp + "]");
	            	data.remove("proxy");
	            	data.remove("coreIp");
        		} 
        	}
        } else if (station.getType() == 3) {
	        ConfigFarm farm = null;
	        logger.debug("StationId:" + stationId + " Primary region:" + station.getPrimaryRegion() + " Backup region:" + station.getBackupRegion());
	        // The farm found by station uid tells which region this leg belongs to for the
	        // station; its region is compared with the station's primary region.
	        farm = ConfigFarmTable.instance().getByStationUid(stationId);
	        logger.debug("farm region:" + farm.getRegion());

	        // if multi region setup then make sure that connect is happening in the right VMS leg 
	        if (ConfManager.instance().getDataCenterType() != 0) {
	        	// if request is not hitting the primary region that this leg is primary then forward the request to the primary region 
	        	if(!StringUtils.equals(farm.getRegion(), station.getPrimaryRegion())) {
	        		// forward to the POP of the station's primary region
		        	if(ConfManager.instance().getDataCenterType() == 1 && domain!=null && domain.getType() == 1 && station.getPrimaryRegion() != null && !station.getPrimaryRegion().isEmpty()) {
		    			pop = ConfigPopTable.instance().getByRegion(farm.getFarmId(), station.getPrimaryRegion());
						if(pop != null) {
			        		data.put("coreIp", pop.getCoreVip());
			                data.put("proxy", pop.getOutboundProxy());
							view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, pop.getFeVip(), station.getPrimaryRegion(), stationId, data);	
							if(view.getHttpResponseCode() == 200)
								return FEManager.instance().parseJson(view);
						}
		        		data.remove("coreIp");
		        		data.remove("proxy");
		        	} 
	        		// primary region did not take the request, fall back to the backup region if the station has one
	        		if (station.getBackupRegion() != null && !station.getBackupRegion().isEmpty()) {
	        			// When this farm sits in the station's backup region, the connect is
	        			// served here instead of being forwarded again.
	        			if (ConfManager.instance().getDataCenterType() == 0 || farm.getRegion().contentEquals(station.getBackupRegion())) {
		        			// this leg is the station's backup region, connect here
	        			    objMap.put("station", station);
	        			    objMap.put("domain", domain);
	        			    objMap.put("farm", farm);
	        				model = createStationConnectModel(stationId, eventId);
	        				ResponseView respView = (ResponseView) model.getView(data, objMap);
							return FEManager.instance().parseJson(respView);
	        			}
		            	// pop is assigned inside the condition, so the backup POP is looked up
		            	// only after the data center and domain checks pass.
		            	if(ConfManager.instance().getDataCenterType() == 1 && domain!=null && domain.getType() == 1 
		            			&& ((pop = ConfigPopTable.instance().getByRegion(farm.getFarmId(), station.getBackupRegion()))!=null)) {
		            		data.put("coreIp", pop.getCoreVip());
		            		data.put("proxy", pop.getOutboundProxy());
		            		view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, pop.getFeVip(), station.getBackupRegion(), stationId, data);	
			    			if(view.getHttpResponseCode() == 200)
			    				return FEManager.instance().parseJson(view);
				        	data.remove("coreIp");
			            	data.remove("proxy");	
		            	}
	        		}
	        		// Reached when neither the primary nor the backup path produced a reply.
	        		// Example: the primary POP returns 503 and the backup region is empty, so the
	        		// caller gets a 500 view.
	        		logger.warn("Error forwarding connect request to Station's primary and backup regions: [" + station.getPrimaryRegion() + "],[" + station.getBackupRegion() +"]");
	        		FEManager.instance().throwExceptionModel(Level.WARN, 500, "Error forwarding connect request to Station's primary and backup regions: [" + station.getPrimaryRegion() + "],[" + station.getBackupRegion() + "]", "Error");
		            view = new ResponseView(500, "connect request failed at Station's primary and backup regions ", stationId);
		            return FEManager.instance().parseJson(view);
	        	}
	        }
	        // this leg serves the station, connect here
	        objMap.put("station", station);
	        objMap.put("domain", domain);
	        objMap.put("farm", farm);
	        model = createStationConnectModel(stationId, eventId);
	        view = (ResponseView) model.getView(data, objMap);
	        return FEManager.instance().parseJson(view);
        }
        // send a call connect on this leg right away
	    objMap.put("station", station);
	    objMap.put("domain", domain);
		model = createStationConnectModel(stationId, eventId);
		view = (ResponseView) model.getView(data, objMap);
		return FEManager.instance().parseJson(view);
    }

    /**
     * Moves a station's active call. The region stored on its StateDialog decides the route: that
     * region handled here, or forwarded to the POP for that region. The map is typed Object
     * because dialog and farm objects are put into it for StationMoveModel.
     */
    @TrackExecutionTime
    @ApiOperation("move the station to other VMS via LB")
    @RequestMapping(value = {
        STATION_PREFIX + "/{stationId:.+}/event/{eventId}/move",
        "station/{stationId:.+}/event/{eventId}/move"}, method = RequestMethod.PUT)
    public @ResponseBody String move(@PathVariable("stationId") String stationId,
        @PathVariable("eventId") String eventId,
        @RequestBody Map<String, Object> data) throws Exception {
        ResponseView view;

		MDC.put("tid", "|stationId:" + stationId);

		// Both path ids must be non-empty; otherwise the request ends in the final 500 view.
		if (!StringUtils.isEmpty(stationId) && !StringUtils.isEmpty(eventId)) {
			 
			ConfigStation station = ConfigStationTable.instance().get(stationId);
		    if (station == null){
		    	view = new ResponseView(500, "Error getting the station details for the stationId", stationId);
		    	return FEManager.instance().parseJson(view);
		    }
			ConfigFarm farm = null;
			StateDialog callDialog = null;
			String region;
			// Type 1 stations find their dialog from the station row, with the uri logged; other
			// types find it by station id and type.
			if (station.getType() == 1) {
				callDialog = StateDialogTable.getInstance().getRowGivenStation(station);
				logger.debug("Move the station for gateway uri:" + station.getUri());
			} else {
				callDialog = StateDialogTable.getInstance().getRowByStationId(stationId, station.getType());
			}

			// A missing dialog or a dialog with no region cannot be routed, so the handler answers
			// 500.
			if(callDialog == null || StringUtils.isEmpty(callDialog.getRegion())) {
			    view = new ResponseView(500, "Error getting the StateDialog for the stationId: ", stationId);
			    return FEManager.instance().parseJson(view);
			} 

			region = callDialog.getRegion();
			logger.debug("Move the station for StationId:" + stationId + " Region:" + region);
			farm = ConfigFarmTable.instance().getByStationUid(stationId);
			if(StringUtils.equals(region, ConfManager.instance().getRegion())){
				if(ConfManager.instance().getDataCenterType() == 1) {
					// In data center type 1 the core IP of this leg comes from FEEnvManager for
					// the farm. An empty value stops the move with 500.
					String coreIp = FEEnvManager.instance().getCoreIp(farm);
					if (StringUtils.isEmpty(coreIp)) {
					    view = new ResponseView(500, "Error getting the coreIp for the stationId: ", stationId);
					    return FEManager.instance().parseJson(view);
		            }
					data.put("coreIp", coreIp);
				} 
	            data.put("callDialog", callDialog);
				data.put("farm", farm);	            
				StationMoveModel model = createStationMoveModel(stationId, eventId);
				view = (ResponseView) model.getView(data);
				return FEManager.instance().parseJson(view);
			} else {
				// request is for a different leg forward
				if(ConfManager.instance().getDataCenterType() == 1) {
					ConfigPop pop = ConfigPopTable.instance().getByRegion(farm.getFarmId(), region);
					if(pop != null) {
						data.put("coreIp", pop.getCoreVip());
						// Only coreIp is added before forwarding; a 200 reply is returned as is.
						ResponseView respView = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, pop.getFeVip(), region, stationId, data);
						if(respView.getHttpResponseCode() == 200) {
							return FEManager.instance().parseJson(respView);
						}
					} 
				}
				// Strips the routing keys from the shared request map before the failure view is
				// built.
				data.remove("callDialog");
				data.remove("coreIp");
				data.remove("farm");						    		            	
				view = new ResponseView(500, "move request failed at Station's region", region);
				return FEManager.instance().parseJson(view);
			}
		} 

		view = new ResponseView(500, "stationId or eventId is null", "ERROR");
        return FEManager.instance().parseJson(view);
    }

    /**
     * Passes the four path values straight to StationMonitorModel, with no station lookup or
     * region routing in this controller.
     */
    @TrackExecutionTime
    @ApiOperation("monitor the call")
    @RequestMapping(value = {
        STATION_PREFIX + "/{stationId:.+}/event/{eventId}/monitor/{toStationId}/type/{type}",
        "station/{stationId:.+}/event/{eventId}/monitor/{toStationId}/type/{type}"}, method = RequestMethod.PUT)
    public @ResponseBody
    String monitor(@PathVariable("stationId") String stationId,
        @PathVariable("eventId") String eventId,
        @PathVariable("toStationId") String toStationId,
        @PathVariable("type") String type) throws Exception {
    	 
		MDC.put("tid", "|stationId:" + stationId);

        StationMonitorModel model = createStationMonitorModel(stationId, eventId, toStationId, type);
        ResponseView view = (ResponseView) model.getView();
        return FEManager.instance().parseJson(view);

    }

    /**
     * Only the station and event ids are given to StationStopMonitorModel, which builds the view.
     */
    @TrackExecutionTime
    @ApiOperation("stop monitoring")
    @RequestMapping(value = {
        STATION_PREFIX + "/{stationId:.+}/event/{eventId}/stopMonitor/{toStationId}",
        "station/{stationId:.+}/event/{eventId}/stopMonitor/{toStationId}"}, method = RequestMethod.PUT)
    public @ResponseBody
    String stopMonitor(@PathVariable("stationId") String stationId,
        @PathVariable("eventId") String eventId,
        @PathVariable("toStationId") String toStationId) throws Exception {
		MDC.put("tid", "|stationId:" + stationId);

        StationStopMonitorModel model = createStationStopMonitorModel(stationId, eventId);
        ResponseView view = (ResponseView) model.getView();
        return FEManager.instance().parseJson(view);

    }

    /**
     * Public factory methods build the model objects that do the real connect, move and monitor
     * work.
     */
    public StationConnectModel createStationConnectModel(String stationId, String eventId) {
        return new StationConnectModel(stationId, eventId);
    }

    public StationMoveModel createStationMoveModel(String stationId, String eventId) {
        return new StationMoveModel(stationId, eventId);
    }

    public StationMonitorModel createStationMonitorModel(
        String stationId, String eventId, String toStationId, String type) {
        return new StationMonitorModel(stationId, eventId, toStationId, type);
    }

    public StationStopMonitorModel createStationStopMonitorModel(String stationId, String eventId) {
        return new StationStopMonitorModel(stationId, eventId);
    }

    /**
     * A new FSManager is made for each parallel fan-out.
     */
    public FSManager createFSManager() {
        return new FSManager();
    }

    /**
     * Builds one POP URL per non-null POP from its FE VIP and the station path, skipping null
     * entries.
     */
    private List<String> getUrlsForPOPs(List<ConfigPop> pops, String stationId){
        ArrayList<String> list = new ArrayList<String>();
        for(ConfigPop p: pops){
        	if (p!=null) {
	    		String url = FEManager.instance().getPopUrl(p.getFeVip(), STATION_PREFIX + "/" + stationId);
	            list.add(url);
        	}
        }
        return list;
    }

    /**
     * Reports the parallel fan-out without waiting: get is only called on futures that are already
     * done. A null reply, an exception or a reply containing "-ERR" logs a warning with the POP
     * region at the same index. Futures still running are only logged as sent.
     */
    private void logResult(List<Future<String>> results, String stationId, List<ConfigPop> pops, HttpMethod method) {
    	logger.debug("Number of futures returned in station add " + results.size());
        for (int i = 0; i < results.size(); i++) {
            Future<String> future = results.get(i);
            
            if(future.isDone()) {
            	String reply = null;
            	try {
                	// Retrieve Future 
            		reply = future.get();
                } catch (InterruptedException | ExecutionException | CancellationException e) {
            		logger.debug("Exception in sending request to POP "+ e.getMessage());
                }
            	if(reply == null  || reply.contains("-ERR")) {
            		logger.warn("Error in " + method + " station [" + stationId  + "] in the POP [" + pops.get(i).getRegion() +"]" );
            	}
            } else {
            	logger.debug("Request to " + method + " station sent to POP " + pops.get(i).getRegion());
            }
        }
    }

    /**
     * The per-domain feature "PARALLEL_REQUEST_TO_POP" picks parallel futures through FSManager
     * with Retry.RETRY, or blocking one-by-one sends through FEManager. Either way, failures are
     * only logged and never reach the caller.
     */
    private void sendStationReq(String domainUid, String stationId, List<ConfigPop> pops, PostStationModel model, HttpMethod method) {
        if(ConfigFeatureTable.getInstance().isFeatureEnabled(domainUid, "PARALLEL_REQUEST_TO_POP")) {
	        FSManager fsm = createFSManager();
	        List<String> urls = getUrlsForPOPs(pops, stationId);
	        List<Future<String>> results = fsm.runHttp(urls, method, model, Retry.RETRY);
	        // A null future list is only logged, and the request is not retried here.
	        if (results == null) {
	            logger.warn("No of futures returned when sending station " + method + " to POPs");
	        } else {
	        	logResult(results, stationId, pops, method);
	    	}
        } else {
            // In sequential mode each POP's reply is awaited before the next one is sent. A null
            // reply or one containing "-ERR" logs a warning naming that POP's region.
            for (ConfigPop pop: pops) {
            	if(pop!=null) {
	            	String url = FEManager.instance().getPopUrl(pop.getFeVip(), STATION_PREFIX + "/" + stationId);
	                String reply = FEManager.instance().sendRequest(method, url, model);
	                if (reply == null || reply.contains("-ERR")) {
	                    logger.warn("Error station " + method + " in the POP ["+ pop.getRegion()+ "]" );
	                }
            	}
            }
        }
    }

}
