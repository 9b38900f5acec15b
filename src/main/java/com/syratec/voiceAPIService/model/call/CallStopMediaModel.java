/*
 * Stops all media on a call. File playback is stopped with uuid_fileman, everything queued on the
 * channel is broken with uuid_break all, and if checkRecordStatus reports a recording file, that
 * recording is stopped too. All commands go through runFSThread to the media server named in the
 * call's dialog row. The reply of the last command that ran decides between 200 and 500.
 */
package com.syratec.voiceAPIService.model.call;

import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.net.URLDecoder;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallStopMediaModel {

    private String callid = null;
    private String eventId = null;
    FSManager fsm = new FSManager();
    static Logger log = LoggerFactory.getLogger(CallStopMediaModel.class);

    public CallStopMediaModel() {
    }

    public CallStopMediaModel(String callid, String eventId) {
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
     * Unlike the other stop models, the event id is neither checked nor sent to the channel here.
     */
    public ViewInterface getView() throws Exception {
        if (callid == null) {
            log.warn("insufficient params");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStopMediaModelCanNotFindCallId", "Cannot find the call id in call stop media api");
        }
        StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);

        if (callDialog != null && !StringUtils.isEmpty(callDialog.getUuid())) {
            String uuid = callDialog.getUuid();

            if (log.isDebugEnabled()) {
                log.debug("CallStopMediaModel getView() DB  replied with uuid:" + uuid);
            }
            String cmd = "uuid_fileman " + uuid + " stop";

            if (log.isDebugEnabled()) {
                log.debug("CallStopMediaModel ESL request: [" + cmd + "] ");
            }

            // The fileman reply is discarded; only later replies can produce the 500.
            fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);

            cmd = "uuid_break " + uuid + " all";
            
            // ret holds the break reply and is replaced below if a recording stop is sent. For
            // example, a break answered with -ERR followed by a record stop answered with +OK ends
            // in 200.
            String ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);

            // stop the recording if one is running on this channel
            String file = fsm.checkRecordStatus(uuid, callDialog.getIpv4());
            if (log.isDebugEnabled()) {
                log.debug("CallStopMediaModel file:" + file);
            }
    
            // A null or empty file means no recording was reported, and the break reply stands.
            if (file != null && !file.isEmpty()) {
                try {
                    // Only the part before the first '|' of the decoded value is passed to
                    // uuid_record stop. For example, "a%2Fb.wav|x" decodes to "a/b.wav|x" and
                    // stops "a/b.wav". split always returns at least one element, so fileParts[0] exists
                    // even without a '|'.
                    file = URLDecoder.decode(file, "UTF-8");
    
                    if (log.isDebugEnabled()) {
            		    log.debug("CallStopMediaModel CallStopMediaModel after decode:" + file);
                    }
                    String[] fileParts = file.split("\\|");

                    if (log.isDebugEnabled()) {
        		        log.debug("CallStopMediaModel file:" + fileParts[0]);
                    }
        
                    cmd = "uuid_record " + uuid + " stop " + fileParts[0];
                    ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
                }
                catch (Exception e) {
               	 // A decoding failure is logged and absorbed, so ret keeps the break reply and the
               	 // response is based on that.
               	 log.warn("CallStopMediaModel Error decoding file - recording will not be stopped for the channel:" + uuid);
                }
                
            }

            // isNotBlank guards against a null reply before the -ERR check.
            if (StringUtils.isNotBlank(ret) && ret.contains("-ERR")) {            	
            	return new ResponseView(500, "StopMedia request failed", "Error response from FS");            	
            }
            
            return new ResponseView(200, "Sent ESL request", "ESL request sent");
        } 
        else {
            return new ResponseView(500, "Error getting the uuid for the callid", callid);
        }
    }
}
