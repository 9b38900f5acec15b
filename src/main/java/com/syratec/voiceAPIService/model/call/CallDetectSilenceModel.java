/*
 * Starts silence detection on a call's channel. getView validates the ids, reads optional
 * silence-hits, timeout and repeat overrides from the request, and finds the channel uuid. It tags
 * the channel with current_eventid, parks it synchronously, then inline-transfers it to a
 * detect_silence dialplan built from the threshold, hits and timeout.
 */
package com.syratec.voiceAPIService.model.call;

import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.ConfManager;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ExceptionView;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallDetectSilenceModel {

    private  String callid;

    private String eventId;
    FSManager fsm = new FSManager();
    static Logger log = LoggerFactory.getLogger(CallDetectSilenceModel.class);


    public CallDetectSilenceModel(String callid, String eventId) {
        this.callid = callid;
        this.eventId = eventId;
    }

    public ViewInterface getView( Map<String,Object> data) throws ExceptionView {

        // The threshold comes only from config; the request can change the hits, the timeout and
        // the repeat flag.
        int silence_threshold  = ConfManager.instance().getFsRecordSilenceThreshold();
        int silence_hits = 100;
        int timeout = 30000;
        boolean repeat = false;

        if (callid == null)
        {
            log.warn("insufficient params");
            FEManager.instance().throwExceptionModel(Level.WARN,404,"CallDetectSilenceModelCanNotFindCallId","Cannot find the call id in call detectSilence api");
        }
        if (eventId == null)
        {
            log.warn("insufficient params");
            FEManager.instance().throwExceptionModel(Level.WARN,404,"CallDetectSilenceModelCanNotFindEventId","Cannot find the event id in call detectSilence api");
        }
        // eventId is spliced into a uuid_setvar_multi line, where a semicolon or line break would
        // change the command.
        if (StringUtils.containsAny(eventId, ";\r\n"))
        {
            log.warn("invalid event id");
            FEManager.instance().throwExceptionModel(Level.WARN,400,"CallDetectSilenceModelInvalidEventId","Invalid event id in call detectSilence api");
        }
        if(data !=null)
        {
            if (data.get("silence-hits") != null) {
                // Non-numeric text makes Integer.parseInt throw NumberFormatException out of
                // getView. Values are kept only strictly between 100 and 60000, so 100 or 60000
                // leave the default of 100.
                int requestedSilenceHits = Integer.parseInt(data.get("silence-hits").toString());
                if ((requestedSilenceHits > 100) && (requestedSilenceHits < 60000)) {
                    silence_hits = requestedSilenceHits;
                }
            }

            if (data.get("timeout") != null) {
                int requestedTimeout = Integer.parseInt(data.get("timeout").toString());
                // Same rule for timeout: a value is kept only strictly between 1000 and 600000,
                // otherwise 30000 stays.
                if ((requestedTimeout > 1000) && (requestedTimeout < 600000)) {
                    timeout = requestedTimeout;
                }
            }

            if (data.get("repeat") != null) {
                // The value must already be a Boolean, or the cast throws ClassCastException.
                repeat = (Boolean)data.get("repeat");
            }
        }

        StateDialog callDialog  =StateDialogTable.getInstance().getRowByCallid(callid);
        if (callDialog == null || StringUtils.isEmpty(callDialog.getUuid() ))
            return new ResponseView(500,"Error getting the uuid for the callid",callid);
        String uuid = callDialog.getUuid();
        log.debug("CallDetectSilenceModel getView() DB replied with uuid:" + uuid);

        String cmd = "uuid_setvar_multi " + uuid + " current_eventid=" + eventId;
        fsm.runFSThread(cmd,callDialog.getIpv4(),null,false);

        fsm.syncPark(uuid,callDialog.getIpv4());
        // silence_hits is integer-divided by 20, so the default 100 becomes 5 and 250 becomes 12.
        // With threshold T and defaults, this reads detect_silence:T 5 30000.
        String dialplan = "detect_silence:" + silence_threshold + " " + silence_hits/20 + " " + timeout;
        if (repeat)
            dialplan = "set:continuous_detection=true," + dialplan;
        // The dialplan text passes through encodeAppArg before it goes into the uuid_transfer
        // inline command.
        cmd =  String.format("uuid_transfer %s %s inline", uuid, fsm.encodeAppArg(dialplan));

        log.debug("dp getView() :" + cmd);

        fsm.runFSThread(cmd,callDialog.getIpv4(),null,false);

        return new ResponseView(200,"Sent ESL request","ESL request sent");
    }
}
