/*
 * Starts music on hold on the conference's inbound channel. getView refuses a moh value with
 * whitespace and resolves the domain uid from _domainId. It then asks FSManager for a backup file
 * and marks the channel with moh_status=startMoh and the current event id. Finally it broadcasts
 * the play_moh phrase, using the backup file when one is returned and the requested moh otherwise.
 * Three FSManager calls happen in a fixed order: backup lookup, setvar, then broadcast.
 */
package com.syratec.voiceAPIService.model.conference;

import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigDomainTable;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ExceptionView;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConferenceStartMohModel {
    static Logger log = LoggerFactory.getLogger(ConferenceStartMohModel.class);

    FSManager fsm = new FSManager();

    private String confId;
    private String eventId;

    public ConferenceStartMohModel(String confId, String eventId) {
        this.confId = confId;
        this.eventId = eventId;
    }

    public void setConfId(String confId) {
        this.confId = confId;
    }

    public String getConfId() {
        return confId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventId() {
        return eventId;
    }

    public ViewInterface getView(Map<String, String> data) throws ExceptionView {

        String confUid = data.get("_confUid");
        String confIpv4 = data.get("_confIpv4");
        String confInbUid = data.get("_confInbUid");
        log.debug("ConferenceStartMohModel conference uid :" + confUid + ", ipv4:" + confIpv4);

        // moh is concatenated into the broadcast argument, where whitespace would split it.
        if (StringUtils.containsWhitespace(data.get("moh"))) {
            log.warn("invalid moh in conference startMoh api");
            return new ResponseView( 400 , "Invalid moh in conference startMoh api" , confId );
        }

        // _domainId must be a parseable long; Long.valueOf throws NumberFormatException when it is
        // null or non-numeric.
        ConfigDomain domain = ConfigDomainTable.instance().getByDomainId(Long.valueOf(data.get("_domainId")));
        // An unknown domain is tolerated, and a null domain uid is then passed on to the backup
        // lookup.
        String domainUId = (domain != null) ? domain.getDomainUid() : null;

        // For uid "abc" and eventId "e1" this is "uuid_setvar_multi abc
        // moh_status=startMoh;current_eventid=e1".
        String setVarCmd = "uuid_setvar_multi " + confInbUid + " moh_status=startMoh;current_eventid=" + eventId;
        String backupFile  = fsm.setChanVarsAndGetBackupFile(confIpv4,confInbUid,domainUId,data.get("moh"));
        fsm.runFSThread(setVarCmd,confIpv4,null,false);

        String cmd;
        // A null, empty or whitespace-only backup file falls back to the requested moh. For
        // example, backup "" and moh "music1" give "uuid_broadcast abc phrase:play_moh:music1".
        if (StringUtils.isNotBlank(backupFile)) {
            cmd = "uuid_broadcast " + confInbUid + " phrase:play_moh:" + backupFile;
        }
        else {
            cmd = "uuid_broadcast " + confInbUid + " phrase:play_moh:" + data.get("moh");
        }
        log.debug("ConferencePlayModel ESL request: [" + cmd + "] ");
        // The broadcast is dispatched after the setvar command, so moh_status is sent first.
        fsm.runFSThread(cmd,confIpv4,null,false);
        log.debug("ConferencePlayModel returning 200OK");
        return new ResponseView( 200 , "Sent ESL request" , "ESL request sent" );
    }
}
