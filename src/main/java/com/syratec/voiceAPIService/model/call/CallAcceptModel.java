/*
 * Accepts an incoming call on the FreeSWITCH server that owns it. getView validates the call id
 * and an optional vccUrl, then resolves the call id to a channel uuid through StateDialogTable. It
 * may store a vccCallID, runs a channel check with "park", and may set vcc_url on the channel
 * through a batched uuid_setvar_multi. On success it marks the dialog state as 1. Outcomes come
 * back as ResponseView codes 200 or 500.
 */
package com.syratec.voiceAPIService.model.call;

import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public  class CallAcceptModel   {

    private  String callId;


    private String eventId;
    private FSManager fsm = new FSManager();
    static Logger log = LoggerFactory.getLogger(CallAcceptModel.class);

    public CallAcceptModel() {
    }

    public CallAcceptModel(String callId, String eventId) {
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

    public ViewInterface getView( Map<String,String> data) throws Exception {
        if (callId == null)
            FEManager.instance().throwExceptionModel(Level.WARN,404,"CallAcceptModelCanNotFindCallId","Cannot find the call id in call answer api");
        // A semicolon would start another variable in uuid_setvar_multi, and a CR or LF would end
        // the ESL command line, so a vccUrl holding any of them is refused before anything is
        // sent.
        if (data != null && StringUtils.containsAny(data.get("vccUrl"), ";\r\n"))
            FEManager.instance().throwExceptionModel(Level.WARN,400,"CallAcceptModelInvalidVccUrl","Invalid vccUrl in call accept api");


        StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callId);
        // A missing row or blank uuid yields a 500 view carrying the call id, not an exception.
        // Every later command needs the uuid, and the row's ipv4 to reach the right server.
        if (callDialog == null || callDialog.getUuid() == null || callDialog.getUuid().isEmpty())
            return new ResponseView(500, "Error getting the uuid for the callid", callId);

        String uuid = callDialog.getUuid();

        if (log.isDebugEnabled())
            log.debug("CallAcceptModel getView() DB  replied with uuid:" + uuid);

        if (data!=null && data.get("vccCallID") !=null && !data.get("vccCallID").isEmpty())
        {
            StateDialogTable.getInstance().updateVccCallID(uuid,data.get("vccCallID"));
        }

        // Collects the lines that runFSThreadMultiLine sends as one batch; without a vccUrl the
        // batch stays empty.
        List<String> commandLines = new ArrayList<>();
        String cmd = null;

        fsm.checkChannelStatus(uuid,"park",null,callDialog.getIpv4(),true);


        if (data!=null && data.get("vccUrl") !=null && !data.get("vccUrl").isEmpty())
        {
            cmd = "uuid_setvar_multi " + uuid + " vcc_url=" + data.get("vccUrl");
            commandLines.add(cmd);
        }
        String ret = fsm.runFSThreadMultiLine(commandLines, callDialog.getIpv4(), null);
        // Only a reply containing -ERR counts as failure. A blank reply passes, and the call state
        // is still set to 1.
        if (StringUtils.isNotBlank(ret) && ret.contains("-ERR")) {
            return new ResponseView(500, "Accept request failed", "Error response from FS");
        }
        StateDialogTable.getInstance().updateCallState(uuid, 1);
        log.debug("CallAcceptModel returning 200OK");
        return new ResponseView(200, "Sent accept request", "ESL request sent");
    }
}
