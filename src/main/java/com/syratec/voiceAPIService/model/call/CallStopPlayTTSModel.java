/*
 * Stops text-to-speech playback on a call. After the call id and event id are checked, the dialog
 * row supplies the channel uuid and media server. The current event id is set as a channel
 * variable first, and then uuid_break is sent without the all argument. An -ERR reply to the break
 * gives a 500.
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

public class CallStopPlayTTSModel {

    private String callid = null;
    private String eventId = null;
    private FSManager fsm = new FSManager();
    static Logger log = LoggerFactory.getLogger(CallStopPlayTTSModel.class);

    public CallStopPlayTTSModel() {
    }

    public CallStopPlayTTSModel(String callid, String eventId) {
        this.callid = callid;
        this.eventId = eventId;        
    }

    public void setCallid(String callid) {
        this.callid = callid;
    }

    public String getCallid() {
        return callid;
    }
    
    public void setEventId(String eventId) {
    	this.eventId = eventId;
    }
    
    public String getEventId() {
    	return this.eventId;
    }

    public ViewInterface getView() throws Exception {

        if (callid == null) {
            log.warn("insufficient params");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStopPlayTTSModelCanNotFindCallId", "Cannot find the call id in call stop play tts api");
        }
        // A ';' would start a second variable in the uuid_setvar_multi command built below, and a
        // line break would end the command, so such ids get a 400. A null id is let through by
        // containsAny.
        if (StringUtils.containsAny(eventId, ";\r\n")) {
            log.warn("invalid event id");
            FEManager.instance().throwExceptionModel(Level.WARN, 400, "CallStopPlayTTSModelInvalidEventId", "Invalid event id in call stop play tts api");
        }
        StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);

        // A row with an empty uuid passes this null check.
        if (callDialog != null && callDialog.getUuid() != null) {
            // set the current eventId on the channel
            String cmd = "uuid_setvar_multi " + callDialog.getUuid() + " current_eventid=" + eventId;
            // The setvar reply is ignored; only the break reply is inspected.
            fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
            String uuid = callDialog.getUuid();

            log.debug("CallStopPlayTTSModel getView() DB  replied with uuid:" + uuid);
            // Without all, uuid_break stops only what is playing now and leaves queued
            // applications on the channel, unlike the stop models that send uuid_break with all.
            cmd = "uuid_break " + uuid;
            log.debug("CallStopPlayTTSModel ESL request: [" + cmd + "] ");
            String ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);            
            
            if (StringUtils.isNotBlank(ret) && ret.contains("-ERR")) {            	
            	return new ResponseView(500, "StopPlayTTS request failed", "Error response from FS");            	
            }
            
            return new ResponseView(200, "Sent ESL request", "ESL request sent");
        } 
        else {
            return new ResponseView(500, "Error getting the uuid for the callid", callid);
        }
    }
}
