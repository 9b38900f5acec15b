/*
 * Stops a recording on a live call. It checks the callid and the "file" entry of the request map,
 * then finds the call's dialog row. It sends a uuid_record stop command for that file to the FS
 * host stored in the row. A reply containing "-ERR" gives a 500; any other reply gives a 200.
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

public class CallStopRecordModel
{
	private String callid;
	private String eventId;
	FSManager fsm = new FSManager();
	static Logger log = LoggerFactory.getLogger(CallStopRecordModel.class);

	/**
	 * The no-argument constructor leaves callid null, so getView reaches the callid check unless
	 * setCallid is called first.
	 */
	public CallStopRecordModel() {}
	public CallStopRecordModel(String callid, String eventId) {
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
	 * data must hold a "file" entry naming the recording to stop; eventId is not read.
	 */
	public ViewInterface getView(Map<String, String> data)
			throws Exception
	{
		if(null == this.callid){
			log.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"CallStopRecordModelCanNotFindCallId",
					"Cannot find the call id in call stopRecord api");
		}
		// A missing or empty file is reported as 404, and a file with whitespace as 400.
		if (data.get("file") == null || data.get("file").isEmpty()) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStopRecordModelCanNotFindFile", "Cannot find the file param in stopRecord api");
		}
		// The file is appended as one command token, so whitespace would split it into extra
		// arguments to uuid_record.
		if (StringUtils.containsWhitespace(data.get("file"))) {
			FEManager.instance().throwExceptionModel(Level.WARN, 400, "CallStopRecordModelInvalidFile", "Invalid file param in stopRecord api");
		}

		StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
		// This checks the uuid for null only, unlike the stopRecg model which also rejects an
		// empty uuid.
		if(null==callDialog || callDialog.getUuid() ==null){
			return new ResponseView(500, "Error getting the uuid for the callid", callid);
		}
		String uuid = callDialog.getUuid();
		log.debug("CallStopRecordModel getView() DB  replied with uuid:" + uuid);
		// For uuid "ab12" and file "/rec/a.wav" this builds "uuid_record ab12 stop /rec/a.wav".
		String cmd = "uuid_record " + uuid + " stop " + data.get("file");
		String ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
		// A null or blank reply is treated as success.
		if(StringUtils.isNotBlank(ret) && ret.contains("-ERR"))
			return new ResponseView(500, "StopRecord request failed", "Error response from FS");

		return new ResponseView(200, "Sent ESL request", "ESL request sent");
	}
}
