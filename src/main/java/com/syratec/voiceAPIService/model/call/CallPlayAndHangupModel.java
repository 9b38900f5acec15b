/*
 * Plays a file on a call and then hangs it up. getView checks the call id and playFile, resolves
 * the dialog and its domain, and forwards the request to the call's pop when the call lives in
 * another region of a type-1 data center. Otherwise FSManager sets channel variables and may
 * return a backup file, which is broadcast in place of the requested file. After ten seconds a
 * uuid_kill is sent, and only its reply decides between 200 and 500.
 */
package com.syratec.voiceAPIService.model.call;

import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigDomainTable;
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
import org.springframework.http.HttpMethod;

public class CallPlayAndHangupModel {
    private String callid;
    static Logger log = LoggerFactory.getLogger(CallPlayAndHangupModel.class);
    FSManager fsm = new FSManager();

    public CallPlayAndHangupModel(String callid){
        this.callid = callid;
    }

    public void setCallid(String callid){
        this.callid = callid;
    }

    public String getCallid(){
        return callid;
    }

    /**
     * data must contain playFile, which is checked only after the dialog row is found. A missing
     * or empty playFile is reported as a 404 through FEManager.throwExceptionModel.
     */
    public ViewInterface getView(Map<String,String> data) throws Exception{

        if(callid == null)
        {
            log.warn("Cannot find callid in play model");
            FEManager.instance().throwExceptionModel(Level.WARN,404,"CallPlayAndHangupModelCanNotFindCallId","Cannot find the callId in call CallPlayAndHangup api");
        }

        StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
        if(callDialog != null && !StringUtils.isEmpty(callDialog.getUuid()))
        {
            String uuid = callDialog.getUuid();
            if (log.isDebugEnabled()) log.debug("CallPlayAndHangupModel getView() DB  replied with uuid:" + uuid);
            if(StringUtils.isEmpty(data.get("playFile")))
            {
                log.warn("Cannot find file to play in play model");
                FEManager.instance().throwExceptionModel(Level.WARN,404,"CallPlayAndHangupModelCanNotFindFile","Cannot find the playFile in CallPlayAndHangup api");

            }
            // Beyond being non-empty, the file name must pass isValidPlayFile; otherwise the
            // request gets 400 and nothing is sent to FS.
            if(!isValidPlayFile(data.get("playFile")))
            {
                log.warn("Invalid playFile in play model for callid " + callid);
                return (new ResponseView(400,"Invalid playFile in CallPlayAndHangup api",callid));
            }
            // The domain is looked up before the forwarding decision because the forward needs its
            // domain id. An unknown domain returns 500 even for a call handled locally.
            ConfigDomain domain = ConfigDomainTable.instance().get(callDialog.getDomainUid());
            if(domain == null){
                log.warn("CallPlayAndHangupModel getView() - domain of uuid "+uuid+"does not exist");
                return (new ResponseView(500,"CallPlayAndHangupModel - error getting the domain for the callid ",callid));
            }
            // All three conditions must hold to forward: a non-null region, FEManager reporting it
            // as outside, and data center type 1. The data map is forwarded as the PUT body.
            if(callDialog.getRegion() != null && FEManager.instance().isOutsideRequest(callDialog.getRegion()) && ConfManager.instance().getDataCenterType() == 1) {
                return FEManager.instance().forwardRequestToPop(HttpMethod.PUT,domain.getDomainId(),callDialog.getRegion(),callid,data);
            }
            // A non-blank backup file returned here is broadcast instead of the requested
            // playFile.
            String backupFile = fsm.setChanVarsAndGetBackupFile(callDialog.getIpv4(), uuid, callDialog.getDomainUid(), data.get("playFile"));

            String cmd = null;
            if(StringUtils.isNotBlank(backupFile))
                cmd = "uuid_broadcast " + uuid + " " + backupFile;
            else
                cmd = "uuid_broadcast " + uuid + " " + data.get("playFile");

            // The broadcast's reply is discarded, so the wait and the kill follow whatever FS
            // answered.
            this.fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
            // give the broadcast time to play before hanging up
            FEManager.instance().threadSleep(10000L);

            // The request thread is held for the full 10000 ms (10 s) before this kill, regardless
            // of the file's actual length.
            cmd = "uuid_kill " + uuid;
            String ret = this.fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
            // Only "-ERR" in the kill's reply gives 500. A null or blank reply returns 200.
            if(StringUtils.isNotBlank(ret) && ret.contains("-ERR")) {
                return new ResponseView(500, "PlayAndHangup request failed",
                        "Error response from FS");
            }
            return (new ResponseView(200,"Sent ESL request","ESL request sent"));
        }
        return (new ResponseView(500,"Error getting the uuid for the callid",callid));
    }

    /**
     * Rejects any whitespace or control character because the name is appended to a
     * space-separated ESL command. For example, "a b.wav" returns 400 rather than becoming two
     * uuid_broadcast arguments. An empty string passes this check but has already been stopped by
     * the isEmpty test.
     */
    private static boolean isValidPlayFile(String playFile) {
        if (playFile == null) {
            return false;
        }
        for (int i = 0; i < playFile.length(); i++) {
            char c = playFile.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c)) {
                return false;
            }
        }
        return true;
    }
}
