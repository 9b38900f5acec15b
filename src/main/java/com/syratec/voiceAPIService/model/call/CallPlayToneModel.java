/*
 * Plays a generated tone into an existing call. It checks the tone parameters, finds the call's
 * uuid and host, and builds a tone_stream spec from one or two frequency segments or a looping
 * ringback pattern. When the callee is a station, a uuid_break is queued ahead of the
 * uuid_broadcast, and both lines are sent to FreeSWITCH in one batch. A reply containing "-ERR"
 * turns the response into a 500.
 */
package com.syratec.voiceAPIService.model.call;

import com.syratec.voiceAPIService.db.tables.ConfigStation;
import com.syratec.voiceAPIService.db.tables.ConfigStationTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallPlayToneModel {

	private String callid;
	private String eventId;

	FSManager fsm = new FSManager();
	static Logger log = LoggerFactory.getLogger(CallPlayToneModel.class);

	public CallPlayToneModel() {
	}

	public CallPlayToneModel(String callid, String eventId) {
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
		if ((callid == null) || (callid.isEmpty())) {
			if (log.isWarnEnabled()) {
				log.warn("insufficient params");
			}
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPlayToneModelCanNotFindCallId", "Cannot find the call id in call play tone api");

        }
        // At least one of freq1, freq2 or type must be non-empty; type alone is enough to get past
        // this check.
        if (StringUtils.isEmpty(data.get("freq1")) && StringUtils.isEmpty(data.get("freq2")) && StringUtils.isEmpty(data.get("type"))) {
            if (log.isWarnEnabled()) {
                log.warn("insufficient params");
            }
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPlayToneModelCanNotFindFrequencies",
			        "Cannot find the freq1 or freq2 or type param in call play tone api");
		}

		// A duration is required whenever either frequency is given, even the value "0", because
		// it is written into each frequency segment.
		if ((StringUtils.isNotEmpty(data.get("freq1")) || StringUtils.isNotEmpty(data.get("freq2")))
		        && StringUtils.isEmpty(data.get("duration"))) {
            if (log.isWarnEnabled()) {
                log.warn("insufficient params");
            }
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPlayToneModelCanNotFindDuration",
			        "Cannot find the duration param in call play tone api");
		}
		// type is left out of this CR and LF check because it is only compared with "RINGING" and
		// never copied into the command.
		for (String key : new String[] { "freq1", "freq2", "dcb1", "dcb2", "duration" }) {
			if (StringUtils.containsAny(data.get(key), '\r', '\n')) {
				if (log.isWarnEnabled()) {
					log.warn("invalid params");
				}
				FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPlayToneModelInvalidParams",
				        "Invalid " + key + " param in call play tone api");
			}
		}
		// The event id sits between '|' separators in the tone spec, so a space, '|', CR or LF is
		// rejected.
		if (StringUtils.containsAny(eventId, " |\r\n")) {
			if (log.isWarnEnabled()) {
				log.warn("invalid params");
			}
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPlayToneModelInvalidEventId",
			        "Invalid event id in call play tone api");
		}
		StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
		if ((callDialog == null) || StringUtils.isEmpty(callDialog.getUuid())) {
			return new ResponseView(500, "Error getting the uuid for the callid", callid);
		}

		final String uuid = callDialog.getUuid();
		if (log.isDebugEnabled()) {
			log.debug("CallPlayToneModel getView() DB  replied with uuid:" + uuid);
		}

		List<String> commandLines = new ArrayList<>();
		String cmd = null;
		// Only a station callee gets the uuid_break line, which stops current playback before the
		// tone.
		ConfigStation agent = ConfigStationTable.instance().getByUsername(callDialog.getSipToUser());

		if (agent != null) {
			cmd = "uuid_break " + uuid + " all";
			commandLines.add(cmd);
		}

		cmd = "uuid_broadcast " + uuid;
		String file = "tone_stream://";


		// A frequency of "0" is skipped. Example: freq1 "440", duration "500" and dcb1 "-10" add
		// "v=-10;%(500,0,440,0);".
		if(!StringUtils.isEmpty(data.get("freq1")) && !data.get("freq1").contentEquals("0")) {
			log.debug("CallPlayToneModel freq1:" + data.get("freq1"));
			if(data.get("dcb1") != null && !data.get("dcb1").isEmpty()) {
				file += "v=" + data.get("dcb1") + ";";
			} 	
			file += "%(" + data.get("duration") + ",0," + data.get("freq1") + ",0);";
		}
		// Because this is an else-if, a RINGING type is used only when freq2 is empty or "0", so
		// freq1 and RINGING can be combined. A type other than RINGING with no frequencies leaves
		// the spec empty.
		if(!StringUtils.isEmpty(data.get("freq2")) && !data.get("freq2").contentEquals("0")) {
			log.debug("CallPlayToneModel freq2:" + data.get("freq2"));
			if(data.get("dcb2") != null && !data.get("dcb2").isEmpty()) {
				file += "v=" + data.get("dcb2") + ";";
			} 	
			file += "%(" + data.get("duration") + ",0," + data.get("freq2") + ",0);";
		} else if (data.get("type") != null && !data.get("type").isEmpty() && data.get("type").contentEquals("RINGING")) {
				//ringback: 2 seconds on, 4 seconds off with 440 Hz and 480 Hz, looped
				file += "%(2000,4000,440,480);" + "loops=-1";
		}

		file += "|event_id=" + this.eventId + "|backend_api=playTone";
		cmd += " " + file + " aleg";
		commandLines.add(cmd);

		// A reply counts as a failure only if it contains "-ERR"; a null or blank reply is treated
		// as success.
		String ret = fsm.runFSThreadMultiLine(commandLines, callDialog.getIpv4(), null);
		if (StringUtils.isNotBlank(ret) && ret.contains("-ERR"))
			return new ResponseView(500, "PlayTone request failed", "Error response from FS");
		
		return new ResponseView(200, "Sent ESL request", "ESL request sent");
	}
}
