/*
 * Starts speech recognition on the conference's inbound channel. The request map holds objects:
 * headers, when present, must be a Map, and recgParams, when present, must be a List. Each wrong
 * case returns 500, and recgParams must also pass ASRValidation. FSManager then builds an ASR
 * dialplan from the event id, headers and params, ",park" is appended, and the encoded result goes
 * inside an inline uuid_transfer. That command is sent over XML-RPC, not the ESL thread path the
 * sibling models use.
 */
package com.syratec.voiceAPIService.model.conference;

import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.validation.ASRValidation;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConferenceStartRecgModel {
    static Logger log = LoggerFactory.getLogger(ConferenceStartRecgModel.class);

    FSManager fsm = new FSManager();

    private String confId;
    private String eventId;

    public ConferenceStartRecgModel( String confId , String eventId ){
        this.confId = confId;
        this.eventId = eventId;
    }

    public ViewInterface getView( Map<String,Object> data ) {
        String confUid = (String)data.get("_confUid");
        String confIpv4 = (String)data.get("_confIpv4");
        String confInbUid = (String)data.get("_confInbUid");

        // An absent headers entry is allowed and reaches makeASRDialplan as null; only a present
        // value of the wrong type is refused.
        if ( data.get("headers") != null  &&  !( data.get("headers") instanceof Map ) ) {
            log.warn("can't parse headers");
            return new ResponseView( 500 , "Cannot parse headers in conference startRecg api" , confId );
        }

        if ( data.get("recgParams") != null  &&  !( data.get("recgParams") instanceof List ) ) {
            log.warn("can't parse recgParams");
            return new ResponseView( 500 , "Cannot parse recgParams in conference startRecg api" , confId );
        }

        // These casts check only the container types; the element types inside the map and list
        // are not verified.
        Map<String,String> headers = (Map<String,String>)data.get("headers");
        List<Map<String,String>> recgParams = (List<Map<String,String>>)data.get("recgParams");

        // This check runs after the type checks, so failures from it always mean the list content
        // was judged insufficient.
        if ( !ASRValidation.validateRecgParams(recgParams) ) {
            log.warn("insufficient params");
            return new ResponseView( 500 , "Insufficient params in conference startRecg api" , confId );
        }

        log.debug("ConferenceStartRecgModel conference uid :" + confUid + ", ipv4:" + confIpv4);
        String dialplan = fsm.makeASRDialplan(eventId, headers, recgParams);
        // park is appended after the recognition steps so that the channel stays parked once they
        // run.
        dialplan += ",park";
        // The whole dialplan string goes through encodeAppArg before it becomes the second
        // argument of uuid_transfer.
        String cmd = String.format("uuid_transfer %s %s inline", confInbUid, fsm.encodeAppArg(dialplan));

        // This uses sendXmlRpc to confIpv4 instead of runFSThread, and 200 is returned after the
        // call.
        fsm.sendXmlRpc(cmd,confIpv4);

        return new ResponseView( 200 , "Sent ESL request" , "ESL request sent" );
    }
}
