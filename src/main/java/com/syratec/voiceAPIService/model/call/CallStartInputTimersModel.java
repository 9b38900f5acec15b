/*
 * Starts the speech detector's input timers on a live call. getView loads the dialog row by call
 * id and sends "uuid_transfer <uuid> detect_speech:start-input-timers inline" to the media server
 * at the dialog's ipv4 address, which runs that application in place on the channel. For uuid "U"
 * the command is "uuid_transfer U detect_speech:start-input-timers inline". A missing row or an
 * empty uuid gives 500, a "-ERR" reply gives 500, and any other reply gives 200.
 */
package com.syratec.voiceAPIService.model.call;

import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only constructor takes the call id and event id, and getView reads no request map.
 */
public class CallStartInputTimersModel {

	private String callid;
	private String eventId;
	static Logger log = LoggerFactory.getLogger(CallStartInputTimersModel.class);
	FSManager fsm = new FSManager();
	
	public CallStartInputTimersModel(String callid, String eventId) {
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

	public ViewInterface getView() throws Exception {	
		
		if (null == callid){
			log.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"CallStartInputTimersModelCanNotFindCallId", "Cannot find the call id in call startInputTimers api");
		}
						
		StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
		
		if(callDialog == null || StringUtils.isEmpty(callDialog.getUuid())) {
			return new ResponseView(500,"Error getting the uuid for the callid", callid);						
		}
		String uuid = callDialog.getUuid();
		// The isDebugEnabled guard skips building the log string when debug logging is off.
		if (log.isDebugEnabled())
			log.debug("CallStartInputTimersModel getView() DB replied with uuid:" + uuid);
		
		String cmd = String.format("uuid_transfer %s %s inline", uuid,"detect_speech:start-input-timers");
		String ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
		
		if(StringUtils.isNotBlank(ret) && ret.contains("-ERR"))
			return new ResponseView(500,"StartInputTimers request failed", "Error response from FS");
		else
			return new ResponseView(200,"Sent ESL request", "ESL request sent");
	}
}
