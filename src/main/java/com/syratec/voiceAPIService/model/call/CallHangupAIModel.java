/*
 * Hangs up the AI leg bridged to a caller, given the caller's call id plus the provider, project
 * and event id sent in the request. getView first requires callid, eventId and non-empty
 * moduleName, projectName and provider entries. It then loads the caller's dialog, derives the AI
 * leg's VCC call id and finds the AI dialog bridged to the caller's uuid. A uuid_kill for that AI
 * uuid goes to the FS host stored on the AI dialog, and the FS reply becomes a 200 or 500
 * ResponseView.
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

public class CallHangupAIModel{
    private String callid;
    private String eventId;
    FSManager fsm = new FSManager();
    static Logger log = LoggerFactory.getLogger(CallHangupAIModel.class);

    public CallHangupAIModel(){}

    public CallHangupAIModel(String callid, String eventId){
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
     * The moduleName, projectName, provider and cause entries are cast to String, so each must
     * hold a String or be absent. Missing ids or entries are reported as a 404 warning through
     * FEManager.throwExceptionModel.
     */
    public ViewInterface getView(Map<String, Object> data) throws Exception{
        if(StringUtils.isEmpty(callid) || StringUtils.isEmpty(eventId))
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallHangupAIModel", "Cannot find the callid  or eventid in CallHangupAIModel api");
        if(data == null || StringUtils.isEmpty((String)data.get("moduleName")) || StringUtils.isEmpty((String)data.get("projectName")) ||  StringUtils.isEmpty((String)data.get("provider"))){
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallHangupAIModel", "Cannot find moduleName or projectName or provider parameters");
        }
        StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
        // The caller's row must have both a uuid and an FS address. If either is missing, or there
        // is no row, the method falls through to the 500 that names the caller's callid.
        if(callDialog != null && !StringUtils.isEmpty(callDialog.getUuid()) && callDialog.getIpv4()!= null )
        {
            // Example: provider "p1", projectName "bot" and eventId "e7" give
            // "FS_TO_AI_p1_bot_e7". The AI dialog must carry this VCC call id and be bridged to
            // the caller's uuid.
            String vccCallId = "FS_TO_AI_" + data.get("provider")+ "_" +data.get("projectName") + "_" + eventId;
            StateDialog aiDialog = StateDialogTable.getInstance().getRowByBridgeUuidAndVccCallId(callDialog.getUuid(), vccCallId);
            if(aiDialog != null && !StringUtils.isEmpty(aiDialog.getUuid()) && aiDialog.getIpv4() != null){
                String cmd = "uuid_kill " + aiDialog.getUuid();
                if(data != null && !StringUtils.isEmpty((String)data.get("cause"))){
                    // Matching ignores case: "busy" appends USER_BUSY and "unallocated_number"
                    // appends UNALLOCATED_NUMBER. Any other cause sends a bare uuid_kill with no
                    // hangup cause.
                    if(data.get("cause").toString().equalsIgnoreCase("BUSY"))
                        cmd += " USER_BUSY";
                    else if(data.get("cause").toString().equalsIgnoreCase("UNALLOCATED_NUMBER"))
                        cmd += " UNALLOCATED_NUMBER";
                }
                // The kill is sent to the AI leg's own host, not to the caller's.
                String ret = fsm.runFSThread(cmd, aiDialog.getIpv4(),null,false);
                // Only a reply containing "-ERR" counts as failure. A null or blank reply is
                // treated as sent and returns 200.
                if(StringUtils.isNotBlank(ret) && ret.contains("-ERR")) {
                    return new ResponseView(500, "HangupAI request failed",
                            "Error response from FS");
                }
                log.debug("CallHangupModel returning 200OK");
                return new ResponseView(200,"Sent disconnect request","ESL request sent");
            }
            else{
                // The derived vccCallId is returned in the body, so the client can see which AI
                // leg id was searched for.
                return new ResponseView(500,"Error getting the dialog details for the AI call:",vccCallId);
            }
        }
        return new ResponseView(500,"Error getting the dialog details for the callid:",callid);
    }
}
