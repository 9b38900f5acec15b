/*
 * Parks a call. getView finds the call's dialog row by call id and asks FSManager.syncPark to park
 * its FS channel on the stored host. The boolean result becomes a 200 or 500 ResponseView.
 */
package com.syratec.voiceAPIService.model.call;

import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ExceptionView;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallParkModel implements Serializable {
    private static final long serialVersionUID = 1L;
	private String callId;
    private String eventId;
    static Logger log = LoggerFactory.getLogger(CallParkModel.class);
    FSManager fsm = new FSManager();

    public CallParkModel(String callId, String eventId){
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
     * A null callId is reported as a 404 through FEManager.throwExceptionModel.
     */
    public ViewInterface getView() throws ExceptionView {

        if(callId == null)
            FEManager.instance().throwExceptionModel(Level.WARN,404,"CallParkModelCanNotFindCallId","Cannot find the call id in call park api");
        StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callId);
        // When no row matches, or the row has an empty uuid, no park is attempted and the 500
        // below echoes the callId.
        if(callDialog != null && !StringUtils.isEmpty(callDialog.getUuid())){
            String uuid = callDialog.getUuid();
            if (log.isDebugEnabled()) log.debug("CallParkModel getView() DB  replied with uuid:" + uuid);
            // syncPark's boolean is the only failure signal here; the hangup and pause models
            // instead scan the ESL reply for "-ERR". A false result gives 500.
            if(!fsm.syncPark(uuid,callDialog.getIpv4())) {
                return new ResponseView(500, "Park request failed",
                        "Error response from FS");
            }

            log.debug("CallParkModel returning 200OK");
            return (new ResponseView(200,"Sent ESL request","ESL request sent"));
        }
        return (new ResponseView(500,"Error getting the uuid for the callid",callId));
    }

}
