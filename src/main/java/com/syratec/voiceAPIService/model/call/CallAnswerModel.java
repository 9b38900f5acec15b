/*
 * Answers a call waiting on its FreeSWITCH server. getView validates input, looks up the dialog by
 * call id and may store a vccCallID. It then waits the configured pre-answer delay, stops media on
 * the channel, may set vcc_url, sends uuid_answer and waits a post-answer delay before returning.
 * Each command goes separately through FSManager.runFSThread to the dialog's ipv4, and only the
 * answer reply is checked for errors.
 */
package com.syratec.voiceAPIService.model.call;

import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.ConfManager;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public  class CallAnswerModel   {

    private  String callId;


    private String eventId;
    private FSManager fsm = new FSManager();
    static Logger log = LoggerFactory.getLogger(CallAnswerModel.class);

    public CallAnswerModel() {
    }

    public CallAnswerModel(String callId, String eventId) {
        this.callId = callId;
        this.eventId = eventId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getCallId() {
        return callId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventId() {
        return eventId;
    }

    public ViewInterface getView( Map<String,String> data) throws  Exception{
        // Post-answer wait; it stays 0 unless the dialog has a non-zero provider id.
        long delay  = 0L;
        if (callId == null)
            FEManager.instance().throwExceptionModel(Level.WARN,404,"CallAnswerModelCanNotFindCallId","Cannot find the call id in call answer api");
        // Semicolons and line breaks are refused because vccUrl is spliced into a
        // uuid_setvar_multi command line.
        if (data != null && StringUtils.containsAny(data.get("vccUrl"), ";\r\n"))
            FEManager.instance().throwExceptionModel(Level.WARN,400,"CallAnswerModelInvalidVccUrl","Invalid vccUrl in call answer api");


            StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callId);
            if (callDialog == null || callDialog.getUuid() == null || callDialog.getUuid().isEmpty())
                return new ResponseView(500, "Error getting the dialog details for the callid:", callId);

        // Dialogs with provider id 0 skip the config lookup and are not delayed after the answer.
        if (callDialog.getProviderId() != 0 )
        {
            delay = ConfManager.instance().getPostAnswerDelay();
            // Caps the configured delay at 100*1000. A configured 250000 becomes 100000, while
            // 2000 stays 2000.
            if (delay >= 100*1000)
                delay = 100*1000L;
        }
            String uuid = callDialog.getUuid();

            if (log.isDebugEnabled())
                log.debug("CallAnswerModel getView() DB  replied with uuid:" + uuid);

            if (data!=null && data.get("vccCallID") !=null && !data.get("vccCallID").isEmpty())
            {
                StateDialogTable.getInstance().updateVccCallID(uuid,data.get("vccCallID"));
            }

            FEManager.instance().threadSleep(ConfManager.instance().getPreAnswerDelay());

            // uuid_break with "all" clears every queued media on the channel before the answer is
            // sent.
            String cmd = "uuid_break " + uuid + " all";
            fsm.runFSThread(cmd,callDialog.getIpv4(), null,false);

            if (data!=null && data.get("vccUrl") !=null && !data.get("vccUrl").isEmpty())
            {
                cmd = "uuid_setvar_multi " + uuid + " vcc_url=" + data.get("vccUrl");
                fsm.runFSThread(cmd,callDialog.getIpv4(), null,false);
            }

            cmd = "uuid_answer " + uuid;
            // Replies from uuid_break and uuid_setvar_multi are ignored; only this reply decides
            // between 500 and 200.
            String ret =     fsm.runFSThread(cmd,callDialog.getIpv4(), null,false);
            if (StringUtils.isNotBlank(ret) && ret.contains("-ERR"))
                return new ResponseView(500,"Answer request failed","Error response from FS");

            // Reached only after a successful answer, this holds back the 200 response by the
            // capped delay.
            FEManager.instance().threadSleep(delay);
            log.debug("CallAnswerModel returning 200OK");
            return new ResponseView(200,"Sent answer request","ESL request sent");

    }
}
