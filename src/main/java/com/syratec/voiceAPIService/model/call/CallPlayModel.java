/*
 * Plays a file into an existing call. After the callid check it looks up the call, and if the call
 * belongs to another region and the data center type is 1, it forwards the unchanged request
 * there. Otherwise it checks the file and event id, may rewrite a recording path from the local
 * NAS prefix to the remote one, and swaps in a backup file when FSManager returns one. It then
 * batches up to three FreeSWITCH commands (break, set playback_toall, broadcast) and sends them in
 * one call. Station calls may also be parked before the batch is sent.
 */
package com.syratec.voiceAPIService.model.call;

import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigDomainTable;
import com.syratec.voiceAPIService.db.tables.ConfigStationTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.ConfManager;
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
import org.springframework.http.HttpMethod;

public class CallPlayModel {

    private String callid;
    private String eventId;
    private FSManager fsm = new FSManager();
    static Logger log = LoggerFactory.getLogger(CallPlayModel.class);

    public CallPlayModel() {
    }

    public CallPlayModel(String callid, String eventId) {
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
        return eventId;
    }

    /**
     * The data map is changed in place: a rewritten recording path is written back under "file",
     * so the caller's map ends up holding the new value.
     */
    public ViewInterface getView(Map<String, String> data) throws Exception {
        if (callid == null) {
            log.warn("Cannot find callid in play model");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPlayModelCanNotFindCallId",
                    "Cannot find the call id in call play  api");
        }

        StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
        if ((callDialog == null) || (callDialog.getUuid() == null) || (callDialog.getUuid().isEmpty())) {
            return new ResponseView(500, "Error getting the uuid for the callid", callid);
        }

        final String uuid = callDialog.getUuid();
        log.debug("CallPlayModel getView() DB  replied with uuid:" + uuid);

        // The forwarding decision comes before the file and event id checks, so a forwarded
        // request is not validated here; the domain is looked up only on this path.
        if (callDialog.getRegion() != null && FEManager.instance().isOutsideRequest(callDialog.getRegion())
                && ConfManager.instance().getDataCenterType() == 1) {
            ConfigDomain domain = ConfigDomainTable.instance().get(callDialog.getDomainUid());
            if (domain == null) {
                log.warn("CallPlayModel getView() domain of uuid-" + uuid + " does not exist");
                return new ResponseView(500, "Error getting the domain details for the callid:", callid);
            }
            
            return FEManager.instance().forwardRequestToPop(HttpMethod.PUT, domain.getDomainId(), callDialog.getRegion(),
                    callDialog.getCallId(), data);
        }
        
        if (data.get("file") == null || data.get("file").isEmpty()) {
            log.warn("Cannot find file to play in play model");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPlayModelCanNotFindFile",
                    "Cannot find the file in call play  api");
        }

        // The file is checked only for CR and LF, while the event id, which sits between '|'
        // separators in filePath, is also checked for spaces and '|'.
        if (StringUtils.containsAny(data.get("file"), '\r', '\n') || StringUtils.containsAny(eventId, " |\r\n")) {
            log.warn("Invalid file or event id in play model");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPlayModelInvalidParams",
                    "Invalid file or event id in call play  api");
        }

        log.info("FILENAME:" + data.get("file"));
        // Example: file "/mnt/user/recording/a.wav" with local prefix "/mnt" and remote prefix
        // "/nas" becomes "/nas/user/recording/a.wav". With an empty local prefix the remote prefix
        // and a '/' are put in front, so the same file becomes "/nas//mnt/user/recording/a.wav".
        if (data.get("file").contains("/user/recording")) {
			String lprefix = ConfManager.instance().getNasLocalPrefix();
			String rprefix = ConfManager.instance().getNasRemotePrefix();
			String fname = "";
			if (lprefix.isEmpty()) {
				fname = rprefix + "/" + data.get("file");
			} else {
				// replaceFirst reads lprefix as a regular expression and changes only its first
				// match.
				fname = data.get("file").replaceFirst(lprefix, rprefix);
			}
			data.put("file", fname);
			log.info("Changed FILENAME:" + data.get("file"));
		}

		// A non-blank backup file is played in place of the requested file, and event_id and
		// backend_api are appended to whichever path is used.
		String backupFile = fsm.setChanVarsAndGetBackupFile(callDialog.getIpv4(), uuid, callDialog.getDomainUid(), data.get("file"));
		String filePath = null;
		if (StringUtils.isNotBlank(backupFile)) {
			filePath = backupFile + "|event_id=" + this.eventId + "|backend_api=play";
		} else {
			filePath = data.get("file") + "|event_id=" + this.eventId + "|backend_api=play";
		}
		List<String> commandLines = new ArrayList<>();
		String cmd = null;

		// The command order matters when the callee is a station: uuid_break stops all current
		// playback before the new broadcast.
		boolean agent = ConfigStationTable.instance().isStation(callDialog.getSipToUser());
		if (agent) {
			cmd = "uuid_break " + uuid + " all";
			commandLines.add(cmd);
			
			// syncPark is called directly rather than added to commandLines, so it finishes before
			// the batch is sent. It runs only for a local station call in a type 1 data center
			// that is neither bridged nor has a bridge uuid.
			if (!FEManager.instance().isOutsideRequest(callDialog.getRegion()) && 
				ConfManager.instance().getDataCenterType()==1 &&
				callDialog.getBridged() == 0 && callDialog.getBridgeUuid() == null) {
					fsm.syncPark(uuid, callDialog.getIpv4());
				}
		}

		// Only the exact string "true" turns on playback_toall; any other value, or no value, adds
		// no command.
		if (data.get("toAll") != null && data.get("toAll").contentEquals("true")) {
			cmd = "uuid_setvar_multi " + uuid + " playback_toall=true";
			commandLines.add(cmd);
		}

		// The broadcast is always the last line, so any break and set-variable commands run before
		// it.
		cmd = "uuid_broadcast " + uuid + " " + filePath;
		commandLines.add(cmd);
		// A reply counts as a failure only if it contains "-ERR"; a null or blank reply is treated
		// as success.
		String ret = fsm.runFSThreadMultiLine(commandLines, callDialog.getIpv4(), null);
		if (StringUtils.isNotBlank(ret) && ret.contains("-ERR"))
			return new ResponseView(500, "Play request failed", "Error response from FS");

		return new ResponseView(200, "Sent ESL request", "ESL request sent");
	}
}
