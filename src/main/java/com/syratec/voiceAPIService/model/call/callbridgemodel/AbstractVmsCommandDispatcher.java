/*
 * Shared base for the two bridge dispatchers that CallBridgeModel chooses between. It reads both
 * call legs' dialogs, UUIDs and media-server IPv4 addresses once, at construction. CallBridgeModel
 * calls sendPreProcessCommand before sendCommandToVms; that step re-syncs parked channels, loads
 * each leg's enabled features, then stamps the event id on both legs. The feature lists filled
 * during pre-processing decide the jitter-buffer setting sent with the call leg's command.
 * updateStateDialogInPop reports bridge and HA UUIDs to the front end of the domain's farm over
 * HTTP.
 */
package com.syratec.voiceAPIService.model.call.callbridgemodel;

import com.syratec.voiceAPIService.common.Retry;
import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigFarm;
import com.syratec.voiceAPIService.db.tables.ConfigFarmTable;
import com.syratec.voiceAPIService.db.tables.ConfigFeatureTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.manager.ConfManager;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ResponseView;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

public abstract class AbstractVmsCommandDispatcher  {
    private final static Logger logger = LoggerFactory.getLogger(AbstractVmsCommandDispatcher.class);
    protected final VmsBridgeCmdDispatcher vmsBridgeCmdDispatcher;
    protected final StateDialog callDialog;
    protected final StateDialog toCallDialog;
    protected final ConfigDomain domain;
    protected final String eventId;
    protected final String backendApi;
    protected final FSManager fsm;
    protected final String callUuid;
    protected final String toCallUuid;
    protected final String callIpv4;
    protected final String toCallIpv4;
    /** Contains enabled features for the call domain for "callDialog" */
    protected ArrayList<String> enabledFeatures;
    /** Contains enabled features for the call domain for "toCallDialog" */
    protected ArrayList<String> enabledToCallFeatures;
    /**
     * Holds the last command string built; setEventIds overwrites it twice, and subclasses can
     * read it because it is protected.
     */
    protected String cmd;

    /**
     * Both dialogs must be non-null because their UUIDs and IPv4 addresses are read here;
     * CallBridgeModel checks both before it builds a dispatcher. The feature lists start empty and
     * stay empty if initializeFeatures finds no domain UID on the call leg.
     */
    protected AbstractVmsCommandDispatcher(VmsBridgeCmdDispatcher vmsBridgeCmdDispatcher, StateDialog callDialog,
                                        StateDialog toCallDialog, ConfigDomain domain,
                                        String eventId, String backendApi, FSManager fsm) {
        this.vmsBridgeCmdDispatcher = vmsBridgeCmdDispatcher;
        this.callDialog = callDialog;
        this.toCallDialog = toCallDialog;
        this.domain = domain;
        this.eventId = eventId;
        this.backendApi = backendApi;
        this.fsm = fsm;

        this.callUuid = callDialog.getUuid();
        this.toCallUuid = toCallDialog.getUuid();
        this.callIpv4 = callDialog.getIpv4();
        this.toCallIpv4 = toCallDialog.getIpv4();
        this.enabledFeatures = new ArrayList<>();
        this.enabledToCallFeatures = new ArrayList<>();
    }

    /**
     * Sends a GET to the front end of the farm that serves this domain, with a query such as
     * uuid=u1&bridge_uuid=b1&ha_uuid=h1&region=r1, where the region is the local one. It returns
     * early with only a warning when the domain, farm or FE VIP is missing, and the outcome is
     * only logged, not returned.
     */
    protected void updateStateDialogInPop(String bridgeUuid, String haUuid) {
        if (domain == null) {
            logger.warn("Domain is null, cannot update state dialog");
            return;
        }

        ConfigFarmTable farmTable = ConfigFarmTable.instance();
        ConfigFarm farm = farmTable.getByDomainUid(domain.getDomainUid());
        if (farm == null || farm.getFeVip() == null) {
            logger.warn("Farm or FE VIP is null for domain UID: {}", domain.getDomainUid());
            return;
        }

        String region = ConfManager.instance().getRegion();
        String queryString = String.format("uuid=%s&bridge_uuid=%s&ha_uuid=%s&region=%s", callUuid, bridgeUuid, haUuid, region);

        FEManager feManager = FEManager.instance();
        String url = feManager.getPopUrl(farm.getFeVip(), "/update_sip_dialog1?" + queryString);
        String response = feManager.sendRequest(HttpMethod.GET, url, null);

        logResponse(response);
    }

    public abstract ResponseView sendCommandToVms();

    /**
     * Order matters here: setEventIds reads enabledFeatures, so initializeFeatures must run before
     * it.
     */
    public void sendPreProcessCommand() {
        syncChannels();
        initializeFeatures();
        setEventIds();
    }

    private void syncChannels() {
        // Only legs whose dialog state is non-zero are re-synced; a state of 0 skips syncPark for
        // that leg.
        if (callDialog.getState() != 0) {
            fsm.syncPark(callUuid, callIpv4);
        }
        if (toCallDialog.getState() != 0) {
            fsm.syncPark(toCallUuid, toCallIpv4);
        }
    }

    /**
     * When the call leg has no domain UID, both lists keep their earlier contents. When both legs
     * share a domain, or the other leg has none, enabledToCallFeatures becomes the same list
     * object as enabledFeatures, so a change to one shows in both.
     */
    private void initializeFeatures() {
        if (StringUtils.isNotBlank(callDialog.getDomainUid())) {
            enabledFeatures = ConfigFeatureTable.getInstance().getEnabledFeatures(callDialog.getDomainUid());
            if (!StringUtils.isBlank(toCallDialog.getDomainUid()) && !StringUtils.equals(callDialog.getDomainUid(), toCallDialog.getDomainUid())) {
                logger.warn("callDialog and toCallDialog are in different domains");
                enabledToCallFeatures = ConfigFeatureTable.getInstance().getEnabledFeatures(toCallDialog.getDomainUid());
            } else {
                enabledToCallFeatures = enabledFeatures;
            }
        }
    }

    /**
     * The other leg gets its event id directly through FSManager with no retry. The call leg's
     * command also carries the jitter-buffer setting and goes through the bridge dispatcher. For
     * example, uuid abc, event e1 and the feature on give uuid_setvar_multi abc
     * current_eventid=e1;rtp_jitter_buffer_during_bridge=true.
     */
    private void setEventIds() {
        cmd = String.format("uuid_setvar_multi %s current_eventid=%s", toCallUuid, eventId);
        fsm.runFSThread(cmd, toCallIpv4, null, false, Retry.NO_RETRY);

        cmd = String.format("uuid_setvar_multi %s current_eventid=%s", callUuid, eventId);
        boolean isJbDuringBridge = JbDuringBridgeUtil.isJbDuringBridge(this.enabledFeatures, callDialog);
        cmd = JbDuringBridgeUtil.generateCmdWithJbDuringBridge(callUuid, cmd, isJbDuringBridge);
        vmsBridgeCmdDispatcher.exec(cmd, callUuid, callIpv4);
    }

    private void logResponse(String response) {
        // A blank response, or one containing -ERR, is logged as a failure.
        if (!StringUtils.isBlank(response) && !response.contains("-ERR")) {
            logger.info("Successfully sent StateController.updateStateDialog1 API request");
        } else {
            logger.info("Failed to send StateController.updateStateDialog1 API request: {}", response);
        }
    }
}
