/*
 * Handles a call-bridge request for two call ids. It validates the ids, loads the state dialogs of
 * both legs and resolves the call leg's domain. For bridgeAndRecord it also builds the recording
 * settings before creating the bridge command dispatcher. Requests that belong to another region
 * are forwarded over HTTP instead of being run locally; otherwise it picks the different-VMS or
 * same-VMS dispatcher by comparing the legs' IPv4 addresses, runs pre-processing and returns that
 * dispatcher's response. Lookup failures come back as ResponseView errors, while bad input
 * parameters go through FEManager's exception path.
 */
package com.syratec.voiceAPIService.model.call.callbridgemodel;

import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigDomainTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.ConfManager;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

public class CallBridgeModel {
    private final static Logger logger = LoggerFactory.getLogger(CallBridgeModel.class);
    /**
     * Compared in shouldForwardToPop against ConfManager's data-center type and the domain's type.
     */
    private static final int DATA_CENTER_TYPE_DC = 1;
    private static final int DOMAIN_TYPE_GLOBAL = 1;

    private String callId;
    private String toCallId;
    private String eventId;
    private String backendApi;
    private ArrayList<String> enabledFeatures;
    /**
     * Created in the constructor and replaceable through setFsManager; getView hands this same
     * instance to both the bridge dispatcher and the VMS dispatcher.
     */
    private FSManager fsManager;

    /**
     * @param callId     The ID of the call.
     * @param eventId    The ID of the event.
     * @param toCallId   The ID of the call to bridge to.
     * @param backendApi The backend API to use.
     */
    public CallBridgeModel(String callId, String eventId, String toCallId, String backendApi) {
        this.callId = callId;
        this.eventId = eventId;
        this.toCallId = toCallId;
        this.backendApi = backendApi;
        this.enabledFeatures = new ArrayList<>();
        this.fsManager = new FSManager();
    }

    /**
     * data is read only for bridgeAndRecord and when forwarding, so other requests may pass a map
     * without recording keys. The steps run in a fixed order: dialogs are validated before their
     * fields are read, and the domain must exist before the forward check because that check reads
     * its type.
     */
    public ViewInterface getView(Map<String, Object> data) throws Exception {
        validateInputParameters();

        StateDialog callDialog = fetchCallDialog(callId);
        // The other leg is first looked up on the call leg's media server. A call id present on
        // several servers therefore resolves to the one sharing the call leg's IPv4 when there is
        // one.
        StateDialog toCallDialog = fetchToCallDialog(toCallId, callDialog != null ? callDialog.getIpv4() : null);

        ResponseView responseView = validateDialogs(callDialog, toCallDialog);
        if (responseView != null) {
            return responseView;
        }

        logDialogInfo(callDialog, toCallDialog);

        ConfigDomain domain = fetchDomain(callDialog);
        if (domain == null) {
            logger.warn("Error retrieving domain for callId: {}", callDialog.getCallId());
            return createErrorResponse(500, "CallBridgeModel error getting the domain for the callid", callId);
        }

        VmsBridgeCmdDispatcher vmsBridgeCmdDispatcher;
        // backendApi must be non-null at this point, since equals is called on it.
        if (backendApi.equals("bridgeAndRecord")) {
            if (isInvalidBridgeRecordParams(data)) {
                return createErrorResponse(500, "BridgeAndRecord request rejected for invalid recordParams", null);
            }

            String recordCallUuid = data.get("recordCallUuid").toString();
            // The recording UUID must belong to one of the two legs; the matching leg's dialog
            // then feeds the recording variables.
            if (!recordCallUuid.equals(callDialog.getUuid()) && !recordCallUuid.equals(toCallDialog.getUuid())) {
                return createErrorResponse(500, "CallBridgeModel error getting invalid record callId", callId);
            }

            StateDialog recordStateDialog = recordCallUuid.equals(callDialog.getUuid()) ? callDialog : toCallDialog;
            FEManager feManager = FEManager.instance();
            String recordFilePath = feManager.getRecordFilePath((Map) data.get("recordParams"), eventId, backendApi);
            logger.debug("recordFilePath: {}", recordFilePath);
            String recordMultiVariable = feManager.getRecordMultiVariable((Map) data.get("recordParams"), (String) data.get("recordEventId"), domain, recordStateDialog, backendApi, null);
            logger.debug("recordMultiVariable: {}", recordMultiVariable);
            String recordRecMax = feManager.getRecMaxTime((Map) data.get("recordParams"), (String) data.get("recordEventId"), backendApi);
            logger.debug("recordRecMax: {}", recordRecMax);

            vmsBridgeCmdDispatcher = new VmsBridgeCmdDispatcher(recordCallUuid, recordFilePath, recordMultiVariable, recordRecMax, fsManager);
        } else {
            vmsBridgeCmdDispatcher = new VmsBridgeCmdDispatcher(fsManager);
        }

        // This check runs before any dispatcher pre-processing or command is sent here, so a
        // forwarded request sends no local commands.
        if (shouldForwardToPop(callDialog.getRegion(), toCallDialog.getRegion(), domain)) {
            return forwardRequestToPop(domain, toCallDialog.getRegion(), data);
        }

        AbstractVmsCommandDispatcher vmsCommandDispatcher;
        if (!toCallDialog.getIpv4().contentEquals(callDialog.getIpv4())) {
            //two callers in different vms
            vmsCommandDispatcher = new VmsCommandDispatcherDifferentVms(vmsBridgeCmdDispatcher, callDialog, toCallDialog, domain, eventId, backendApi, fsManager);
        } else {
            vmsCommandDispatcher = new VmsCommandDispatcherTheSameVms(vmsBridgeCmdDispatcher, callDialog, toCallDialog, domain, eventId, backendApi, fsManager);
        }
        // Pre-processing must come first so that feature lists and event ids are in place before
        // the bridge command.
        vmsCommandDispatcher.sendPreProcessCommand();
        return vmsCommandDispatcher.sendCommandToVms();
    }

    /**
     * Fails with 404 when callId, toCallId or eventId is blank, and with 400 when eventId holds
     * whitespace or a semicolon. eventId is spliced into uuid_setvar_multi commands, where spaces
     * split arguments and semicolons split variable assignments.
     */
    private void validateInputParameters() throws Exception {
        if (StringUtils.isBlank(callId) || StringUtils.isBlank(toCallId) || StringUtils.isBlank(eventId)) {
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallBridgeModelCanNotFindCallId", "Cannot find the callid or toCallid or eventid in call bridge api");
        }
        if (StringUtils.containsWhitespace(eventId) || StringUtils.contains(eventId, ';')) {
            FEManager.instance().throwExceptionModel(Level.WARN, 400, "CallBridgeModelInvalidEventId", "Invalid eventid in call bridge api");
        }
    }

    private StateDialog fetchCallDialog(String callId) {
        return StateDialogTable.getInstance().getRowByCallid(callId);
    }

    /**
     * Without the call leg's IPv4 it searches by call id alone. With it, a row on that server is
     * preferred, and a missing row or a blank UUID falls back to the plain call id lookup.
     */
    private StateDialog fetchToCallDialog(String toCallId, String callIpv4) {
        if (StringUtils.isBlank(callIpv4)) {
            return StateDialogTable.getInstance().getRowByCallid(toCallId);
        }

        StateDialog toCallDialog = StateDialogTable.getInstance().getRowByCallidAndIpv4(toCallId, callIpv4);
        if (toCallDialog == null || StringUtils.isBlank(toCallDialog.getUuid())) {
            logger.debug("No call with callId {} on FS: {}", toCallId, callIpv4);
            toCallDialog = StateDialogTable.getInstance().getRowByCallid(toCallId);
        }
        return toCallDialog;
    }

    /**
     * Returns null when both dialogs have a UUID. Otherwise it returns a 500 response naming the
     * first failing id, checking the call leg first.
     */
    private ResponseView validateDialogs(StateDialog callDialog, StateDialog toCallDialog) {
        if (callDialog == null || StringUtils.isBlank(callDialog.getUuid())) {
            return createErrorResponse(500, "CallBridgeModel Error getting the dialog details for the callid:", callId);
        }
        if (toCallDialog == null || StringUtils.isBlank(toCallDialog.getUuid())) {
            return createErrorResponse(500, "CallBridgeModel Error getting the dialog details for the callid:", toCallId);
        }
        return null;
    }

    /**
     * Tries the dialog's domain UID first, then the SIP To user as a station user, a station
     * number and a plain number, each only while no domain has been found. A null, blank or "0" To
     * user skips every fallback, so the result can be null.
     */
    private ConfigDomain fetchDomain(StateDialog callDialog) {
        ConfigDomainTable domainTable = ConfigDomainTable.instance();
        ConfigDomain domain = domainTable.get(callDialog.getDomainUid());

        if (domain == null && null != callDialog.getSipToUser() && StringUtils.isNotBlank(callDialog.getSipToUser()) && !"0".equals(callDialog.getSipToUser())) {
            domain = domainTable.getByStationUser(callDialog.getSipToUser());
        }
        if (domain == null && null != callDialog.getSipToUser() && StringUtils.isNotBlank(callDialog.getSipToUser()) && !"0".equals(callDialog.getSipToUser())) {
            domain = domainTable.getByStationNumber(callDialog.getSipToUser());
        }
        if (domain == null && null != callDialog.getSipToUser() && StringUtils.isNotBlank(callDialog.getSipToUser()) && !"0".equals(callDialog.getSipToUser())) {
            domain = domainTable.getByNumber(callDialog.getSipToUser());
        }

        return domain;
    }

    /**
     * True only when this node is a DC-type data center, both legs report the same region, that
     * region is not the local one, and the domain is global. Example: with local region A, both
     * legs in region B and a global domain, it returns true and the request goes to B.
     */
    private boolean shouldForwardToPop(String callRegion, String toCallRegion, ConfigDomain domain) {
        ConfManager confManager = ConfManager.instance();
        return confManager.getDataCenterType() == DATA_CENTER_TYPE_DC && toCallRegion.contentEquals(callRegion) && !toCallRegion.contentEquals(confManager.getRegion()) && domain.getType() == DOMAIN_TYPE_GLOBAL;
    }

    /**
     * Any single missing or empty item rejects the request: no data, no recordParams or
     * recordParams whose string form is empty or {}, a blank recordCallUuid, or a blank
     * recordEventId.
     */
    private boolean isInvalidBridgeRecordParams(Map<String, Object> data) {
        return data == null || data.get("recordParams") == null || data.get("recordParams").toString().isEmpty() ||
                "{}".equals(data.get("recordParams").toString()) ||
                (data.get("recordCallUuid") == null || StringUtils.isBlank(data.get("recordCallUuid").toString())) ||
                (data.get("recordEventId") == null || StringUtils.isBlank((String) data.get("recordEventId")));
    }

    private ResponseView createErrorResponse(int statusCode, String message, String id) {
        return new ResponseView(statusCode, message, id);
    }

    /**
     * Sends the original request data as a PUT to the other leg's region, keyed by the domain id
     * and callId.
     */
    private ViewInterface forwardRequestToPop(ConfigDomain domain, String toCallRegion, Map<String, Object> data) {
        return FEManager.instance().forwardRequestToPop(HttpMethod.PUT, domain.getDomainId(), toCallRegion, callId, data);
    }

    private void logDialogInfo(StateDialog callDialog, StateDialog toCallDialog) {
        logger.debug("Call dialog info: uuid={}, ipv4={}; ToCall dialog info: uuid={}, ipv4={}", callDialog.getUuid(), callDialog.getIpv4(), toCallDialog.getUuid(), toCallDialog.getIpv4());
    }

    // Getter and setter methods
    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getBackendApi() {
        return backendApi;
    }

    public void setBackendApi(String backendApi) {
        this.backendApi = backendApi;
    }

    public ArrayList<String> getEnabledFeatures() {
        return enabledFeatures;
    }

    /**
     * getView never reads this list; the dispatchers load their own feature lists.
     */
    public void setEnabledFeatures(ArrayList<String> enabledFeatures) {
        this.enabledFeatures = enabledFeatures;
    }

    /**
     * Takes effect only if called before getView, which passes the current instance to the
     * dispatchers.
     */
    public void setFsManager(FSManager fsManager) {
        this.fsManager = fsManager;
    }
}
