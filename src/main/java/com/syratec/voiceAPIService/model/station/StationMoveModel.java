/*
 * Moves a station's live call by originating a transfer leg on a core FreeSWITCH node. getView
 * takes the call dialog, farm and core node address from a caller-filled map, parks the call on
 * its own host, marks its backend api as "move", and sends an originate built by
 * FEManager.buildIWRCommand with the "xfer_move" mode. If the core node answers with an error, the
 * previous backend api is put back and a 500 is returned.
 */
package com.syratec.voiceAPIService.model.station;

import com.syratec.voiceAPIService.db.tables.ConfigFarm;
import com.syratec.voiceAPIService.db.tables.ConfigFeatureTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ExceptionView;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StationMoveModel {
	static Logger log = LoggerFactory.getLogger(StationMoveModel.class);
	
 	FSManager fsm = new FSManager();
    /**
     * stationId is used only in error responses; eventId is passed into the originate command.
     */
    private String stationId,eventId;
    
    public StationMoveModel(String stationId, String eventId){
    	this.stationId = stationId;
    	this.eventId = eventId;
    }
  
    /**
     * dataMap must hold "callDialog" as a StateDialog, "farm" as a ConfigFarm and "coreIp" as a
     * String; a value of another type makes the cast throw ClassCastException.
     */
    public ViewInterface getView(Map<String, Object> dataMap) throws ExceptionView {		
    	StateDialog callDialog = (StateDialog) dataMap.get("callDialog");
    	
    	// The uuid, domain uid and host ipv4 are all needed below, so a dialog missing any of them
    	// is refused before anything is sent.
    	if ( callDialog == null || StringUtils.isEmpty(callDialog.getUuid()) || StringUtils.isEmpty(callDialog.getDomainUid()) || StringUtils.isEmpty(callDialog.getIpv4())) {
    		return new ResponseView(500, "Error getting the StateDialog for the stationId: ", stationId);
       	}
    	
    	String domainUid = callDialog.getDomainUid();
    	String ipv4 = callDialog.getIpv4();
    	String uuid = callDialog.getUuid();
    	
    	// farm is not null-checked here and is passed as is to buildIWRCommand.
    	ConfigFarm farm = (ConfigFarm) dataMap.get("farm"); 
    	String coreIp = (String) dataMap.get("coreIp");  
    	
    	if ( StringUtils.isEmpty(coreIp) ){
    		return new ResponseView(500, "Error getting the coreIp for the stationId: ", stationId);
    	}
    	
    	// The call is parked on its current host before the backend api changes and before the
    	// originate is sent.
    	fsm.syncPark(uuid, ipv4);
    	
    	// The current backend api is read before it is overwritten, so the failure branch can
    	// restore it.
    	String backendApi = FEManager.instance().getBackendApi(uuid, ipv4);
    	FEManager.instance().setBackendApi(uuid, "move", ipv4);        
        
        // Originate the move on the core node; restore the previous backend api if it fails.
        ArrayList<String> enabledFeatures = ConfigFeatureTable.getInstance().getEnabledFeatures(domainUid);
        String originate_str =  FEManager.instance().buildIWRCommand(callDialog,"xfer_move", farm, enabledFeatures, null, eventId, false);
        
        String response = fsm.runFSThread(originate_str, coreIp, null, false);
        		
				
		// Only a reply containing "-ERR" counts as failure; a null or blank reply is treated as
		// success.
		if(StringUtils.isNotBlank(response) && response.contains("-ERR")){
			FEManager.instance().setBackendApi(uuid, backendApi, ipv4);       			
			return new ResponseView(500, "Station move request failed", "Error response from FS");
		}						
        		
		log.debug("StationMoveModel returning 200OK");
		return new ResponseView(200, "Sent originate request for station move", "ESL request sent");
    }
   
}
