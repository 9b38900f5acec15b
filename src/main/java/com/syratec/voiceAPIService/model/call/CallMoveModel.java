/*
 * Moves a live call by originating an IWR transfer command on a core FS server, picking one of
 * three paths from the request's region. With no region, the call is built entirely from the
 * request body and sent as xfer_dc_to_dc. With a region FEManager reports as outside, the request
 * is forwarded to that pop. Otherwise the stored dialog is parked and sent as xfer_call_move. The
 * local paths meet in sendIWRCommand, which finds the farm and core address, builds the command
 * and runs it.
 */
package com.syratec.voiceAPIService.model.call;

import com.syratec.voiceAPIService.common.IWRCallData;
import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigDomainTable;
import com.syratec.voiceAPIService.db.tables.ConfigFarm;
import com.syratec.voiceAPIService.db.tables.ConfigFarmTable;
import com.syratec.voiceAPIService.db.tables.ConfigFeatureTable;
import com.syratec.voiceAPIService.db.tables.ConfigPop;
import com.syratec.voiceAPIService.db.tables.ConfigPopTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.ConfManager;
import com.syratec.voiceAPIService.manager.FEEnvManager;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ResponseView;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

public class CallMoveModel {
	private String callId;
	private String eventId;
	FSManager fsm = new FSManager();
	static Logger log = LoggerFactory.getLogger(CallMoveModel.class.getName());

	public CallMoveModel(String callId, String eventId) {
		this.callId = callId;
		this.eventId = eventId;
	}


	/**
	 * callData may be null, and only callId is required here. A missing callId returns 400 without
	 * touching FS or the tables.
	 */
	public Object getView(IWRCallData callData) {
		if (callId == null) {
			log.warn("Cannot find callid in move model");
			return (new ResponseView(400,"callId is missing","callId is null"));
		}
		return sendInviteWithReplaces(callData);
	}

	private ResponseView sendInviteWithReplaces(IWRCallData callData) {
	    // Routing rules. A non-null callData with an empty region goes DC to DC. A non-null
	    // callData whose region FEManager reports as outside is forwarded. Everything else,
	    // including a null callData, takes the same-farm move, e.g. null callData reaches
	    // moveInSameFarm and keeps the api "call_move".
	    if(callData != null  && StringUtils.isEmpty(callData.getRegion())){
	        return moveDcToDifferentDc(callData);
        }
        else if(callData != null && StringUtils.isNotEmpty(callData.getRegion()) && FEManager.instance().isOutsideRequest(callData.getRegion())){
          return movePopDifferentVms(callData);
        }
        else{
	        return moveInSameFarm(callData);
        }
    }

    private ResponseView moveDcToDifferentDc(IWRCallData callData) {
        log.debug("callData in move request " + callData);
        // All six fields must be non-empty, because the dialog is built from the request instead
        // of read from StateDialogTable. No FS address is set on it.
        if(!StringUtils.isEmpty(callData.getFromTag()) && !StringUtils.isEmpty(callData.getToTag()) && !StringUtils.isEmpty(callData.getSbcIPAddress()) && !StringUtils.isEmpty(callData.getDomainUid()) && !StringUtils.isEmpty(callData.getCallerIdNumber()) && !StringUtils.isEmpty(callData.getUuid())) {
            StateDialog callDialog = new StateDialog();
            callDialog.setCallId(callId);
            callDialog.setDomainUid(callData.getDomainUid());
            callDialog.setFromTag(callData.getFromTag());
            callDialog.setToTag(callData.getToTag());
            callDialog.setSipToUser(callData.getCallerIdNumber());
            callDialog.setUuid(callData.getUuid());
            callDialog.setDirection(1);
            // forString accepts only an IP literal and throws IllegalArgumentException for
            // anything else, such as a host name. coerceToInteger turns the address into the int
            // stored as the contact host.
            InetAddress addr = InetAddresses.forString(callData.getSbcIPAddress());
            callDialog.setContactHost(InetAddresses.coerceToInteger(addr));
            // An empty backend api and DTMF sequence are passed because this api is not
            // xfer_call_move. As a result, sendIWRCommand neither restores a backend api nor asks
            // for a new uuid.
            return sendIWRCommand(callDialog, "xfer_dc_to_dc", "", "");
        }
        log.warn("Invalid callData in move request with callId =" + callId + " and eventId " + eventId);
        return (new ResponseView(400,"invalid callData in request","callID is " + callId));
	}

    /**
     * The request's own region picks the target pop. A missing domain uid or an unknown domain
     * ends in 500 without forwarding.
     */
    private ResponseView movePopDifferentVms(IWRCallData callData) {
        if (StringUtils.isNotEmpty(callData.getDomainUid())) {
            ConfigDomain domain = ConfigDomainTable.instance().get(callData.getDomainUid());
            if (domain == null) {
                log.warn("CallMoveModel getView() uuid " + callData.getUuid() + " does not exist in domain " + callData.getDomainUid());
                return (new ResponseView(500, "Error getting the domain details for the callid:", callId));
            }
            // The whole callData is sent as the PUT body, so the pop receives the same move
            // details.
            return FEManager.instance().forwardRequestToPop(HttpMethod.PUT, domain.getDomainId(), callData.getRegion(), callId, callData);
        }
        return (new ResponseView(500, "Error forwarding move request for the callid:", callId));
    }

    private ResponseView moveInSameFarm(IWRCallData callData) {

        StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callId);
        if(callDialog != null && !StringUtils.isEmpty(callDialog.getUuid())){
            String uuid = callDialog.getUuid();
            // The dialog's stored region can still point elsewhere even when the request named no
            // outside region. In that case the move is forwarded to that pop with no body.
            if(StringUtils.isNotEmpty(callDialog.getRegion())
                    && FEManager.instance().isOutsideRequest(callDialog.getRegion())){
                ConfigDomain domain = ConfigDomainTable.instance().get(callDialog.getDomainUid());
                if (domain == null) {
                    log.warn("CallMoveModel getView() uuid " + uuid + " does not exist in domain " + callDialog.getDomainUid());
                    return (new ResponseView(500, "Error getting the domain details for the callid:", callId));
                }
                return FEManager.instance().forwardRequestToPop(HttpMethod.PUT, domain.getDomainId(), callDialog.getRegion(), callId, null);
            }

            // A plain move writes call_move as the channel's backend api. When a body came in, the
            // domain is taken from it and xfer_pop_move is written instead, so the farm lookup in
            // sendIWRCommand uses the request's domain.
            String api = "call_move";
            if(callData != null) {
                callDialog.setDomainUid(callData.getDomainUid());
                api = "xfer_pop_move";
            }
            // Order matters: park first, save the current backend api, then overwrite it. That
            // lets sendIWRCommand put the saved value back if the move fails.
            fsm.syncPark(uuid,callDialog.getIpv4());
            String backendApi = FEManager.instance().getBackendApi(uuid,callDialog.getIpv4());
            FEManager.instance().setBackendApi(uuid,api,callDialog.getIpv4());
            String dtmfSeq = FEManager.instance().getDtmfSeq(uuid,callDialog.getIpv4());
            // backendApi holds the value read before the overwrite, so sendIWRCommand can restore
            // it on failure.
            return sendIWRCommand(callDialog,"xfer_call_move",backendApi,dtmfSeq);
        }
        return (new ResponseView(500,"Error getting the uuid for the callid",callId));
    }

    /**
     * For xfer_call_move, every failure branch writes backendApi back onto the channel before
     * returning. Other apis change no channel state here.
     */
    private ResponseView sendIWRCommand(StateDialog callDialog, String api, String backendApi, String dtmfSeq){
	    ConfigFarm farm = ConfigFarmTable.instance().getByDomainUid(callDialog.getDomainUid());
	    if(farm == null){
	        if(StringUtils.equals(api,"xfer_call_move"))
	            FEManager.instance().setBackendApi(callDialog.getUuid(),backendApi,callDialog.getIpv4());
	        return (new ResponseView(400,"could not find farm","domain is " + callDialog.getDomainUid()));
        }
        String coreIp = null;

        // Data center type 1 gets the core address from FEEnvManager for the farm. Any other type
        // looks up the farm's pop in this service's configured region and uses its core VIP,
        // leaving coreIp null when no pop matches.
        if (ConfManager.instance().getDataCenterType() == 1) {
            coreIp = FEEnvManager.instance().getCoreIp(farm);
        }
        else{
            ConfigPop pop = ConfigPopTable.instance().getByRegion
                    (farm.getFarmId(), ConfManager.instance().getRegion());
            if (pop != null) {
                coreIp = pop.getCoreVip();
            }
        }
        if(StringUtils.isEmpty(coreIp)){
            if(StringUtils.equals(api,"xfer_call_move"))
                FEManager.instance().setBackendApi(callDialog.getUuid(),backendApi,callDialog.getIpv4());
            return(new ResponseView(500, "Error getting the coreIp for the callId: " ,callId));
        }

        // The domain's enabled features are passed to buildIWRCommand along with the farm and DTMF
        // sequence.
        ArrayList<String> enabledFeatures = ConfigFeatureTable.getInstance().getEnabledFeatures(callDialog.getDomainUid());

        // A new uuid is requested only for xfer_call_move. The DC-to-DC path keeps the uuid taken
        // from the request.
        boolean generateNewUuid = StringUtils.equals(api,"xfer_call_move");
        String originate_str = FEManager.instance().buildIWRCommand(callDialog, api, farm, enabledFeatures, dtmfSeq, eventId, generateNewUuid);

        String response = fsm.runFSThread(originate_str,coreIp,null,false);
        // Only "-ERR" in the reply marks failure, so a null or blank reply returns 200.
        if(StringUtils.isNotBlank(response) && response.contains("-ERR")){
            if(StringUtils.equals(api,"xfer_call_move")){
                FEManager.instance().setBackendApi(callDialog.getUuid(),backendApi,callDialog.getIpv4());
            }

            return (new ResponseView(500, "Call move request failed","Error response from FS"));
        }

        log.debug(" CallMoveModel returning 200OK");
        return (new ResponseView(200,"Sent originate request for call move","ESL request sent"));
    }


}
