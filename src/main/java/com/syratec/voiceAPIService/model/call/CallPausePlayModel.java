/*
 * Pauses the file playing on a call. getView resolves the call id to its dialog's FS uuid and host
 * and sends a uuid_fileman pause command there. The FS reply becomes a 200 or 500 ResponseView.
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

/*
* this class is responsible for pausing file playback for a call
* */
public class CallPausePlayModel {
    private String callid;
    private String eventId;
    static Logger log = LoggerFactory.getLogger(CallPausePlayModel.class);
    FSManager fsm = new FSManager();

    public CallPausePlayModel(String callid, String eventId){
        this.callid = callid;
        this.eventId = eventId;
    }

    public void setCallid(String callid){
        this.callid = callid;
    }

    public String getCallid(){
        return callid;
    }

    public void setEventId(String eventId){
        this.eventId = eventId;
    }

    public String getEventId(){
        return eventId;
    }

    /**
     * A null callid is logged, then reported as a 404 through FEManager.throwExceptionModel. An
     * empty callid goes on to the lookup.
     */
    public ViewInterface getView(Map<String, String> data) throws Exception{

        if(callid == null)
        {
            log.warn("insufficient params");
            FEManager.instance().throwExceptionModel(Level.WARN,404,"CallPausePlayModelCanNotFindCallId","Cannot find the call id in call pause play api");
        }
        StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
        // A missing row or an empty uuid skips FS entirely and returns 500 with the callid.
        if(callDialog != null && !StringUtils.isEmpty(callDialog.getUuid()))
        {
            String uuid = callDialog.getUuid();
            if (log.isDebugEnabled()) log.debug("CallPausePlayModel getView() DB  replied with uuid:" + uuid);
            // Example: uuid "abc" gives "uuid_fileman abc pause", sent to the host from the row's
            // getIpv4.
            String cmd = "uuid_fileman " + uuid + " pause";
            if (log.isDebugEnabled()) log.info("CallPausePlayModel ESL request: [" + cmd + "] ");
            String ret = this.fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
            // Only "-ERR" in the reply marks failure, so a null or blank reply still returns 200.
            if(StringUtils.isNotBlank(ret) && ret.contains("-ERR")) {
                return new ResponseView(500, "Pause request failed",
                        "Error response from FS");
            }
            return (new ResponseView(200,"Sent ESL request","ESL request sent"));
        }
        return (new ResponseView(500,"Error getting the uuid for the callid",callid));
    }
}
