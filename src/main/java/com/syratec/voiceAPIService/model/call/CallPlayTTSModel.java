/*
 * Speaks SSML into an existing call: it requires a callid and a non-empty ssml value, finds the
 * call's uuid and host, builds a TTS dialplan with FSManager, and moves the channel onto it with
 * an inline uuid_transfer sent over XML-RPC. It does not forward requests to other regions.
 */
package com.syratec.voiceAPIService.model.call;

import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.Map;

import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallPlayTTSModel {

	private String callid;
	private String eventId;

	FSManager fsm = new FSManager();
	static Logger log = LoggerFactory.getLogger(CallPlayTTSModel.class);

	public CallPlayTTSModel() {
	}

	public CallPlayTTSModel(String callid, String eventId) {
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

	public ViewInterface getView(Map<String, String> data) throws Exception {
		if (callid == null) {
			if (log.isWarnEnabled()) {
				log.warn("insufficient params");
			}
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPlayTTSModelCanNotFindCallId", "Cannot find the call id in call play TTS api");

        }
        if (data.get("ssml") == null || data.get("ssml").isEmpty()) {
            if (log.isWarnEnabled()) {
                log.warn("insufficient params");
            }
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPlayTTSModelCanNotFindSsml", "Cannot find the ssml param in call play TTS api");

		}

		StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
		// Only a null uuid is rejected, so an empty uuid goes on into the transfer command.
		if ((callDialog == null) || (callDialog.getUuid() == null)) {
			return new ResponseView(500, "Error getting the uuid for the callid", callid);
		}

		final String uuid = callDialog.getUuid();
		if (log.isDebugEnabled()) {
			log.debug("CallPlayTTSModel getView() DB  replied with uuid:" + uuid);
		}

		// The event id goes to makeTTSDialplan unchecked, and the dialplan is encoded as a whole
		// by encodeAppArg before it is placed in the transfer command.
		String dialplan = fsm.makeTTSDialplan(eventId, data.get("ssml"));

		String cmd = String.format("uuid_transfer %s %s inline", uuid, fsm.encodeAppArg(dialplan));
		// The XML-RPC reply is not inspected, so a 200 is returned once the command has been sent.
		fsm.sendXmlRpc(cmd, callDialog.getIpv4());
		return new ResponseView(200, "Sent ESL request", "ESL request sent");

	}
}
