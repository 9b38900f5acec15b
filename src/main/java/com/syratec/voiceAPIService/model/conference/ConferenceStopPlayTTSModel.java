/*
 * Stops text-to-speech playback on the conference's inbound channel. It queues two ESL lines and
 * sends them together to _confIpv4: first a setvar recording the current event id, then a
 * uuid_break. The commandLines list belongs to the instance and is never cleared, so each instance
 * serves one getView call.
 */
package com.syratec.voiceAPIService.model.conference;

import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ExceptionView;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConferenceStopPlayTTSModel {
    static Logger log = LoggerFactory.getLogger(ConferencePlayModel.class);

    FSManager fsm = new FSManager();

    private String confId;
    private String eventId;

    /**
     * Lines accumulate here across calls, and the whole list is sent on each getView.
     */
    List<String> commandLines = new ArrayList<>();
    public ConferenceStopPlayTTSModel(String confId, String eventId) {
        this.confId = confId;
        this.eventId = eventId;
    }

    public void setConfId(String confId) {
        this.confId = confId;
    }

    public String getConfId() {
        return confId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventId() {
        return eventId;
    }

    public ViewInterface getView(Map<String, String> data) throws ExceptionView {

        String confUid = data.get("_confUid");
        String confIpv4 = data.get("_confIpv4");
        String confInbUid = data.get("_confInbUid");
        log.debug("ConferenceStopPlayTTSModel conference uid :" + confUid + ", ipv4:" + confIpv4);

        // The event id is set on the channel ahead of the break, because the list is sent in
        // order.
        commandLines.add("uuid_setvar_multi "+ confInbUid + " current_eventid=" + eventId);
        // Unlike the stop-MOH model, this break has no "all" argument.
        commandLines.add("uuid_break " + confInbUid) ;

        fsm.runFSThreadMultiLine(commandLines,confIpv4,null);
        return new ResponseView( 200 , "Sent ESL request" , "ESL request sent" );
    }
}
