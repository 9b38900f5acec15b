/*
 * Handles the call resume-play request. getView loads the dialog row by call id and sends
 * "uuid_fileman <uuid> pause" to the media server at the dialog's ipv4 address. A missing row or
 * uuid gives 500 with the call id. A reply containing "-ERR" gives 500, and any other reply,
 * including an empty one, gives 200.
 */
package com.syratec.voiceAPIService.model.call;

import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallResumePlayModel {
	private String callid;	
    private String eventId;
	FSManager fsm = new FSManager();
	static Logger log = LoggerFactory.getLogger(CallResumePlayModel.class);
	
	public CallResumePlayModel() {
		
	}
	
	public CallResumePlayModel(String callid, String eventId) {
		this.callid = callid;
		this.eventId = eventId;
	}

	public void setCallid(String callId){
		this.callid = callId;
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
					
		// A null call id is reported through FEManager.throwExceptionModel with a 404 status
		// before any lookup.
		if (null == callid){
			log.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"CallResumePlayModelCanNotFindCallId", "Cannot find the call id in call resume play api");
		}
		
		StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
		
		// A dialog row with a null uuid is handled like a missing row and falls through to the
		// final 500 response.
		if (null != callDialog && null != callDialog.getUuid()) {
			String uuid = callDialog.getUuid();
			log.debug("CallResumePlayModel getView() DB  replied with uuid:" + uuid);
	    	String cmd = "uuid_fileman " + uuid +" pause";
	    	log.debug("CallResumePlayModel ESL request: [" + cmd +"] " );
			// The command goes to the server recorded on the dialog, so the call must still have a
			// row when this runs.
			String ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
			
			if(StringUtils.isNotBlank(ret) && ret.contains("-ERR"))
				return new ResponseView(500,"ResumePlay request failed", "Error response from FS");
			else
				return new ResponseView(200,"Sent ESL request", "ESL request sent");			
		}
		return new ResponseView(500,"Error getting the uuid for the callid", callid);
	}
	
}
