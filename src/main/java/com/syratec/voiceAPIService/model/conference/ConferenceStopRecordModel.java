/*
 * Stops a recording on a conference's inbound leg. getView reads the inbound id and core address
 * that the caller put in the data map. It rejects a file value holding whitespace or control
 * characters, then hands a uuid_record stop command for that core to FSManager.runFSThread and
 * answers 200. The confId and eventId fields are only stored and exposed through accessors, and
 * getView does not read them.
 */
package com.syratec.voiceAPIService.model.conference;

import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ExceptionView;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConferenceStopRecordModel {
    static Logger log = LoggerFactory.getLogger(ConferenceStopRecordModel.class);
    private String eventId;
    private String confId;
    FSManager fsm = new FSManager();

    public ConferenceStopRecordModel(String confId, String eventId) {
        this.confId = confId;
        this.eventId = eventId;
    }

    public void setConfId(String confId) {
        this.confId = confId;
    }

    public String getConfId() {
        return this.confId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventId() {
        return this.eventId;
    }

    public ViewInterface getView(Map<String, String> data) throws ExceptionView {

        String conferenceUid = data.get("_confUid");
        String coreIp = data.get("_confIpv4");
        String confInbUid = data.get("_confInbUid");
        log.debug("ConferenceStopRecordModel conference uid :" + conferenceUid + ", ipv4:" + coreIp);

        // The command is space separated, so a space or newline inside file would split it into
        // extra arguments. A null file passes this check and is appended as the text null.
        if (hasSeparator(data.get("file"))) {
            return new ResponseView(400, "Invalid file", "file must not contain whitespace or control characters");
        }


        String cmd = "uuid_record "
                + confInbUid
                + " stop " + data.get("file");


        this.fsm.runFSThread(cmd, coreIp, null, false);

        log.debug("ConferenceStopRecordModel returning 200OK");

        return new ResponseView(200, "Sent ESL request", "ESL request sent");
    }

    /**
     * Returns true at the first whitespace or ISO control character; null and the empty string
     * give false.
     */
    private static boolean hasSeparator(String value) {
        if (value == null) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c)) {
                return true;
            }
        }
        return false;
    }
}
