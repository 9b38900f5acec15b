/*
 * Stops silence detection on a call's media channel. After the call id and event id are validated,
 * the dialog table supplies the channel uuid and media server address. Two ESL commands are then
 * sent in order: the first stores the event id as a channel variable, and the second stops
 * detection.
 */
package com.syratec.voiceAPIService.model.call;

import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ExceptionView;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallStopDetectSilenceModel {

    private String callid = null;
    private String eventId = null;
    FSManager fsm = new FSManager();
    static Logger log = LoggerFactory.getLogger(CallDetectSilenceModel.class);

    public CallStopDetectSilenceModel(String callid, String eventId) {
        this.callid = callid;
        this.eventId = eventId;
    }

    public ViewInterface getView() throws ExceptionView {
        if (callid == null) {
            log.warn("insufficient params");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStopDetectSilenceModelCanNotFindCallId", "Cannot find the call id in call stopDetectSilence api");
        }
        
        if (eventId == null) {
            log.warn("insufficient params");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStopDetectSilenceModelCanNotFindEventId", "Cannot find the event id in call stopDetectSilence api");
        }

        // uuid_setvar_multi separates variables with ';' and an API command ends at a line break.
        // An event id holding either could therefore set extra variables or cut the command short,
        // so such ids get a 400.
        if (StringUtils.containsAny(eventId, ";\r\n")) {
            log.warn("invalid event id");
            FEManager.instance().throwExceptionModel(Level.WARN, 400, "CallStopDetectSilenceModelInvalidEventId", "Invalid event id in call stopDetectSilence api");
        }
        
        // A missing row or an empty uuid gives the 500 at the end instead of an exception.
        StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);

        if (callDialog != null && !StringUtils.isEmpty(callDialog.getUuid())) {
            String uuid = callDialog.getUuid();
            log.debug("CallDetectSilenceModel getView() DB replied with uuid:" + uuid);

            // set the current eventId on the channel
            String cmd = String.format("uuid_setvar_multi %s current_eventid=%s", uuid, eventId);
            log.debug("dp getView() :" + cmd);
            // Neither runFSThread result is read; the method answers 200 as soon as both commands
            // have been issued.
            fsm.runFSThread(cmd, callDialog.getIpv4(), null, false); 
            
            // stop silence detection on the channel
            cmd = String.format("uuid_stop_detect_silence %s", uuid);
            // This runs after the setvar command, so the channel already carries the current event
            // id when detection is stopped.
            log.debug("dp getView() :" + cmd);
            fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);  
            return new ResponseView(200, "Sent ESL request", "ESL request sent");
        } else {
            return new ResponseView(500, "Error getting the uuid for the callid", callid);
        }
    }
}
