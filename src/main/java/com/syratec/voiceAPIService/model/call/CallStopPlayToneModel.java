/*
 * Stops a tone playing on a call by sending uuid_fileman stop for the call's channel to the media
 * server that holds it. The call id is mapped to the channel uuid through the dialog state table.
 * A missing row or empty uuid yields a 500, an -ERR reply from the media server also yields a 500,
 * and anything else yields 200.
 */
package com.syratec.voiceAPIService.model.call;

import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallStopPlayToneModel {
    private String callid = null;
    private String eventId = null;
    FSManager fsm = new FSManager();
    static Logger log = LoggerFactory.getLogger(CallStopPlayToneModel.class);

    public CallStopPlayToneModel() {
    }

    public CallStopPlayToneModel(String callid, String eventId) {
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
    
    /**
     * Unlike CallStopPlayModel, this neither breaks the channel's queue nor requires a file. Only
     * uuid_fileman stop is sent, which acts on the file playback in progress.
     */
    public ViewInterface getView(Map<String, String> data) throws Exception {
        if (callid == null) {
            log.warn("insufficient params");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStopPlayToneModelCanNotFindCallId", "Cannot find the call id in call stop play tone api");
        }

        StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);

        // An empty uuid counts as missing here, so no command is built with a blank channel id.
        if (callDialog != null && !StringUtils.isEmpty(callDialog.getUuid())) {
        	
            String uuid = callDialog.getUuid();

            if (log.isDebugEnabled()) {
                log.debug("CallStopPlayToneModel getView() DB  replied with uuid:" + uuid);
            }

            String cmd = "uuid_fileman " + uuid + " stop";

            if (log.isDebugEnabled()) {
                log.debug("CallStopPlayToneModel ESL request: [" + cmd + "] ");
            }

            String ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);            
            
            // isNotBlank keeps a null reply out of the contains check, so a null reply is answered
            // with 200.
            if (StringUtils.isNotBlank(ret) && ret.contains("-ERR")) {            	
            	return new ResponseView(500, "StopPlay request failed", "Error response from FS");            	
            }
            
            return new ResponseView(200, "Sent ESL request", "ESL request sent");
        } 
        else {
            return new ResponseView(500, "Error getting the uuid for the callid", callid);
        }
    }
}
