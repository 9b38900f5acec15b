/*
 * Stops speech detection on a live call: it checks the callid, finds the call's dialog row, builds
 * a transfer command for the dialog's uuid and sends it to the FS host stored in that row. The
 * reply text decides between a 500 and a 200 response.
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

public class CallStopRecgModel
{
	private String callid;
	private String eventId;
	/**
	 * Each model owns its own FSManager, so every request builds a new one.
	 */
	FSManager fsm = new FSManager();
	static Logger log = LoggerFactory.getLogger(CallStopRecgModel.class);

	public CallStopRecgModel(String callid, String eventId) {
		this.callid  = callid;
		this.eventId = eventId;
	}

	public void setCallid(String callid)
	{
		this.callid  = callid;
	}
	public String getCallid(){
		return this.callid;
	}
	public void setEventId(String eventId)
	{
		this.eventId  = eventId;
	}
	public String getEventId(){
		return this.eventId;
	}

	/**
	 * Only the callid is read here; eventId is carried but not used.
	 */
	public ViewInterface getView()
			throws Exception
	{
		if(null == this.callid){
			log.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"CallStopRecgModelCanNotFindCallId",
					"Cannot find the call id in call stopRecg api");
		}
		StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
		// A missing row, a null uuid or an empty uuid all give a 500 with the callid as detail,
		// before any command is built.
		if(null==callDialog || callDialog.getUuid()==null || callDialog.getUuid().isEmpty()){
			return new ResponseView(500, "Error getting the uuid for the callid", callid);
		}
		String uuid = callDialog.getUuid();
		log.debug("CallStopRecgModel getView() DB replied with uuid:" + uuid);

		// The dialplan action is given inline, e.g. uuid "ab12" gives "uuid_transfer ab12
		// detect_speech:stop inline".
		String cmd = String.format("uuid_transfer %s detect_speech:stop inline", uuid);
		String ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
		// Only a non-blank reply containing "-ERR" counts as failure; a null or blank reply falls
		// through to the 200 response.
		if(StringUtils.isNotBlank(ret) && ret.contains("-ERR")) {
			return new ResponseView(500, "StopRecg request failed", "Error response from FS");
		}
		return new ResponseView(200, "Sent ESL request", "ESL request sent");
	}
}
