/*
 * Sends a single uuid_fileman command with the argument "pause" to the conference's inbound
 * channel (_confInbUid) on the media server at _confIpv4. It answers 200 once the command is
 * dispatched, and the response does not depend on the command's outcome.
 */
package com.syratec.voiceAPIService.model.conference;

import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ExceptionView;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConferenceResumePlayModel {
    static Logger log = LoggerFactory.getLogger(ConferencePlayModel.class);

    FSManager fsm = new FSManager();

    private String confId;
    private String eventId;

    public ConferenceResumePlayModel( String confId , String eventId ){
        this.confId = confId;
        this.eventId = eventId;
    }

    public void setConfId(String confId) {
        this.confId = confId;
    }

    public String getConfId() {
        return confId;
    }

    public void setEventId(String eventId) {this.eventId = eventId;}

    public String getEventId() {return eventId;}

    public ViewInterface getView(Map<String,String> data) throws ExceptionView {

        String confUid = data.get("_confUid");
        String confIpv4 = data.get("_confIpv4");
        String confInbUid = data.get("_confInbUid");
        log.debug("ConferenceResumePlayModel conference uid :" + confUid + ", ipv4:" + confIpv4);

        // If _confInbUid is absent, string concatenation puts the literal "null" into the command.
        String cmd = "uuid_fileman " + confInbUid + " pause" ;
        log.debug("ConferenceResumePlayModel ESL request: [" + cmd + "] ");

        // Only this one command is sent for the request, and the method returns as soon as
        // runFSThread returns.
        fsm.runFSThread(cmd,confIpv4,null,false);
        return new ResponseView( 200 , "Sent ESL request" , "ESL request sent" );
    }
}
