/*
 * Plays a fixed three-tone sequence on the A leg of an existing call: it checks the callid and
 * event id, finds the call's uuid and host, parks the channel with syncPark, and then sends one
 * uuid_broadcast command whose FreeSWITCH reply decides between a 200 and a 500 response.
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

public class CallPlayLoginTonesModel {

	private String callid;
	private String eventId;

	FSManager fsm = new FSManager();
	static Logger log = LoggerFactory.getLogger(CallPlayLoginTonesModel.class);

	public CallPlayLoginTonesModel(String callid, String eventId) {
		this.callid = callid;
		this.eventId = eventId;
	}

	/**
	 * @param callid
	 *            the callid to set
	 */
	public void setCallid(String callid) {
		this.callid = callid;
	}

	/**
	 * @return the callid
	 */
	public String getCallid() {
		return callid;
	}

	/**
	 * @param eventId
	 *            the eventId to set
	 */
	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	/**
	 * @return the eventId
	 */
	public String getEventId() {
		return eventId;
	}

	public ViewInterface getView() throws Exception {
		if ((callid == null) || (callid.isEmpty())) {
			if (log.isWarnEnabled()) {
				log.warn("insufficient params");
			}
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPlayLoginTonesModelCanNotFindCallId",
			        "Cannot find the call id in call play login tones api");
		}
		// The event id is placed between '|' separators in the broadcast argument, so a space,
		// '|', CR or LF is rejected because it could break that argument. A null eventId passes
		// this check and is written into the command as the text "null".
		if (StringUtils.containsAny(eventId, " |\r\n")) {
			if (log.isWarnEnabled()) {
				log.warn("invalid params");
			}
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPlayLoginTonesModelInvalidEventId",
			        "Invalid event id in call play login tones api");
		}
		
		StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
		if ((callDialog == null) || StringUtils.isEmpty(callDialog.getUuid())) {
			return new ResponseView(500, "Error getting the uuid for the callid", callid);
		}

		final String uuid = callDialog.getUuid();
		// syncPark runs on the call's host before the broadcast is sent, so the channel is parked
		// first.
		fsm.syncPark(uuid, callDialog.getIpv4());
		log.debug("CallPlayLoginTones getView() DB  replied with uuid:" + uuid);

		// The tone spec is fixed. Only event_id and backend_api change per request, and the
		// trailing "aleg" points the broadcast at the A leg.
		String cmd = "uuid_broadcast " + uuid + " tone_stream://v=0;%(200,0,500,0);%(200,0,750,0)%(200,0,1000,0);" + "|event_id="
		        + this.eventId + "|backend_api=playLoginTones aleg";
		
		// A reply counts as a failure only if it contains "-ERR"; a null or blank reply is treated
		// as success.
		String ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
		if (StringUtils.isNotBlank(ret) && ret.contains("-ERR")) 
			return new ResponseView(500, "PlayLoginTones request failed", "Error response from FS");
		
		return new ResponseView(200, "Sent ESL request", "ESL request sent");
	}
}
