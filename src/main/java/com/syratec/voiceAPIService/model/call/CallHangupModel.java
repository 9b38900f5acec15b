/*
 * Hangs up a call by its call id. getView resolves the call's dialog row to get the FS channel
 * uuid and host, then sends a uuid_kill with an optional hangup cause. The FS reply becomes a 200
 * or 500 ResponseView.
 */
package com.syratec.voiceAPIService.model.call;

import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallHangupModel implements Serializable {
    private static final long serialVersionUID = 1L;
	private String callId;
    private String eventId;
    FSManager fsm = new FSManager();
    static Logger log = LoggerFactory.getLogger(CallHangupModel.class);

    public CallHangupModel(){}

    public CallHangupModel(String callId, String eventId){
        this.callId = callId;
        this.eventId = eventId;
    }

    public void setCallId(String callId){
        this.callId = callId;
    }

    public String getCallId(){
        return callId;
    }

    public void setEventId(String eventId){
        this.eventId = eventId;
    }

    public String getEventId(){
        return eventId;
    }

    /**
     * Only a null callId is reported, as a 404 through FEManager.throwExceptionModel. An empty
     * string is not rejected here and goes on to the table lookup.
     */
    public ViewInterface getView(Map<String,String> data) throws Exception{
        if(callId == null)
            FEManager.instance().throwExceptionModel(Level.WARN,404,"CallHangupModelCanNotFindCallId","Cannot find the call id in call hangup api");
        StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callId);
        // Only the uuid is required on the row. The stored FS address is passed to runFSThread as
        // it is.
        if(callDialog != null && !StringUtils.isEmpty(callDialog.getUuid())){
            String uuid = callDialog.getUuid();
            if (log.isDebugEnabled()) log.debug("CallHangupModel getView() DB  replied with uuid:" + uuid);
            String cmd = "uuid_kill " + uuid;
            // A null map or a missing cause gives a bare uuid_kill. Matching ignores case: "Busy"
            // becomes USER_BUSY, while UNALLOCATED_NUMBER and NUMBER_CHANGED pass through
            // unchanged. Any other cause adds nothing.
            if(data != null && !StringUtils.isEmpty(data.get("cause"))) {
                log.debug("CallHangupModel Cause:" + data.get("cause"));
                if(data.get("cause").equalsIgnoreCase("BUSY"))
                    cmd += " USER_BUSY";
                else if(data.get("cause").equalsIgnoreCase("UNALLOCATED_NUMBER"))
                    cmd += " UNALLOCATED_NUMBER";
                else if (data.get("cause").equalsIgnoreCase("NUMBER_CHANGED"))
                    cmd += " NUMBER_CHANGED";
            }
            String ret = fsm.runFSThread(cmd,callDialog.getIpv4(),null,false);
            // Failure is detected only by "-ERR" in the reply, so a null or blank reply still
            // returns 200.
            if(StringUtils.isNotBlank(ret) && ret.contains("-ERR")) {
                return new ResponseView(500, "Hangup request failed",
                        "Error response from FS");
            }
            log.debug("CallHangupModel returning 200OK");
            return new ResponseView(200,"Sent disconnect request","ESL request sent");

        }
        // The call id is echoed back when no row or no uuid was found, and no command reaches FS.
        return new ResponseView(500,"Error getting the uuid for the callid",callId);
    }
}
