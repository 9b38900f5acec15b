/*
 * Starts music on hold for a call. getView checks the moh name and event id, waits the configured
 * sync delay, then loads the dialog row by call id. In a type-1 data center, a request from
 * outside the dialog's region is sent on to the POP when the call's domain has type 1. Otherwise
 * the call is parked if it is not bridged, moh_status and current_eventid are set, and a
 * uuid_broadcast plays the play_moh phrase with a backup file or the given moh. Only the broadcast
 * reply decides between a 200 and a 500 view.
 */
package com.syratec.voiceAPIService.model.call;

import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigDomainTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.ConfManager;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

public class CallStartMOHModel {
	private String callid;
	private String eventId;
	FSManager fsm = new FSManager();
	static Logger log = LoggerFactory.getLogger(CallStartMOHModel.class);

	public CallStartMOHModel() {
		
	}
	
	public CallStartMOHModel(String callid, String eventId) {
		this.callid = callid;
		this.eventId = eventId;
	}

	public void setCallid(String callid){
		this.callid = callid;
	}
	
	public String getCallid(){
		return callid;
	}
	
    public void setEventId(String eventId){
        this.eventId = eventId;
    }
    
    public String getEventId(){
        return eventId;
    }
    
    
    
	public ViewInterface getView(Map<String,String> data) throws Exception {

		if (null == callid){
			log.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"CallStartMOHModelCanNotFindCallId", "Cannot find the call id in call start MOH  api");
		}
		// A missing or empty moh is reported with 404, in the same way as a missing call id.
		if (data.get("moh") == null || data.get("moh").isEmpty()){
			log.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"CallStartMOHModelCanNotFindMOH", "Cannot find the moh in call start moh  api");
		}
		// moh is rejected if it contains spaces, because it becomes an argument of the
		// space-separated broadcast command. eventId is rejected if it contains ';', because that
		// character would split the uuid_setvar_multi variables.
		if (StringUtils.containsAny(data.get("moh"), " ;\r\n") || StringUtils.containsAny(eventId, ";\r\n")){
			log.warn("invalid params");
			FEManager.instance().throwExceptionModel(Level.WARN, 400,
					"CallStartMOHModelInvalidParams", "Invalid moh or event id in call start moh  api");
		}
		// Sleeps for ConfManager's sync delay before the dialog row is read.
		FEManager.instance().threadSleep(ConfManager.instance().getSyncDelay());
		StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);

		if(callDialog == null || callDialog.getUuid() == null || callDialog.getUuid().isEmpty())
			return new ResponseView(500,"CallStartMOHModel Error getting the uuid for the callid", callid);

		// Domain resolution is needed only here, to decide whether the request should be handled
		// by the POP.
		if(ConfManager.instance().getDataCenterType() == 1  && FEManager.instance().isOutsideRequest(callDialog.getRegion())){
			// Falls back from the domain uid to station user, station number and number lookups on
			// the SIP to-user, while the domain is still null and the to-user is neither empty nor
			// "0".
			ConfigDomain domain = ConfigDomainTable.instance().get(callDialog.getDomainUid());
			//If domain is not found fall back to lookups by the SIP to-user
			if(domain == null && callDialog.getSipToUser() != null && !callDialog.getSipToUser().isEmpty() && !callDialog.getSipToUser().contentEquals("0"))
				domain = ConfigDomainTable.instance().getByStationUser(callDialog.getSipToUser());

			if(domain == null && callDialog.getSipToUser() != null && !callDialog.getSipToUser().isEmpty() && !callDialog.getSipToUser().contentEquals("0"))
				domain = ConfigDomainTable.instance().getByStationNumber(callDialog.getSipToUser());

			if(domain == null && callDialog.getSipToUser() != null && !callDialog.getSipToUser().isEmpty() && !callDialog.getSipToUser().contentEquals("0"))
				domain = ConfigDomainTable.instance().getByNumber(callDialog.getSipToUser());

			if(domain == null){
				log.warn("CallStartMOHModel Error getting domain for the callId:"+ callDialog.getCallId());
				return new ResponseView(500,"CallStartMOHModel error getting the domain for the callid", callid);
			}
			// A PUT is forwarded to the POP with the same data only when the domain has type 1.
			// Other domain types continue with local handling below.
			if(domain.getType() == 1)
				return FEManager.instance().forwardRequestToPop(HttpMethod.PUT, domain.getDomainId(), callDialog.getRegion(), callid , data);	
		} 
		String uuid = callDialog.getUuid();
		if (log.isDebugEnabled())
			log.debug("CallStartMOHModel getView() DB  replied with uuid:" + uuid);		
		// Parks the channel only when the dialog is unbridged and has no bridge uuid, so a bridged
		// call is not parked.
		if (callDialog.getBridged() == 0  && callDialog.getBridgeUuid() == null) {
			fsm.syncPark(uuid, callDialog.getIpv4());
		}
		
		String setVarsCmd = "uuid_setvar_multi " + uuid + " moh_status=startMoh"
				+ ";current_eventid="+ eventId;

		// The reply to this command is not checked; only the broadcast reply below affects the
		// result.
		fsm.runFSThread(setVarsCmd, callDialog.getIpv4(), null, false);
		
		// setChanVarsAndGetBackupFile receives the moh name. When it returns a non-blank backup
		// file, that file is played instead of the moh name.
		String backupFile = fsm.setChanVarsAndGetBackupFile(callDialog.getIpv4(), uuid, callDialog.getDomainUid(), data.get("moh"));						
		String broadcastCmd = null;
		if (StringUtils.isNotBlank(backupFile))
			broadcastCmd = "uuid_broadcast " + uuid + " phrase:play_moh:"+ backupFile;
		else 
			broadcastCmd = "uuid_broadcast " + uuid + " phrase:play_moh:"+ data.get("moh");
		// A reply containing "-ERR" gives 500. Any other reply, blank included, gives 200.
		String ret = fsm.runFSThread(broadcastCmd, callDialog.getIpv4(), null, false);

		if(StringUtils.isNotBlank(ret) && ret.contains("-ERR"))		
			return new ResponseView(500,"StartMOH request failed", "Error response from FS");
		else
			return new ResponseView(200,"Sent ESL request", "ESL request sent");
	}
	
}
