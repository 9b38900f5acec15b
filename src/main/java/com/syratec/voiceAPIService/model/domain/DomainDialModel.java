/*
 * Turns a domain dial request into a single originate command and sends it to a core media server,
 * or hands the request to a POP front end instead. getView first validates the request map. It
 * loads the domain and its farm, and may forward the request to a POP, returning that POP's
 * response on success. Otherwise it picks the proxy and core IP, builds the variable list from
 * request fields, enabled domain features and configuration, and appends the destination. The
 * finished command goes through the instance's FSManager. The request map is read and also changed
 * along the way, so keys put there during POP forwarding must be removed before local dialing
 * continues.
 */
package com.syratec.voiceAPIService.model.domain;

import com.syratec.voiceAPIService.common.Retry;
import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigDomainTable;
import com.syratec.voiceAPIService.db.tables.ConfigFarm;
import com.syratec.voiceAPIService.db.tables.ConfigFarmTable;
import com.syratec.voiceAPIService.db.tables.ConfigFeatureTable;
import com.syratec.voiceAPIService.db.tables.ConfigPop;
import com.syratec.voiceAPIService.db.tables.ConfigPopTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.ConfManager;
import com.syratec.voiceAPIService.manager.FEEnvManager;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.validation.UserValidation;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

/**
 * One instance carries the domain, event and backend API for one dial; getView reads these fields
 * and also copies eventId and backendApi into the command.
 */
public class DomainDialModel {
    private String domainId;
    private String eventId;
    private String backendApi;

    /**
     * Shared by all instances; only logging, no call state.
     */
    static Logger log = LoggerFactory.getLogger(DomainDialModel.class);
    /**
     * Each model owns its own FSManager, which runs the finished originate command against the
     * chosen core IP.
     */
    FSManager fsm = new FSManager();

    public DomainDialModel() {
        domainId = null;
    }

    public DomainDialModel(String domainId, String eventId, String backendApi) {
        this.domainId = domainId;
        this.eventId = eventId;
        this.backendApi = backendApi;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getDomainId() {
        return this.domainId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventId() {
        return this.eventId;
    }

    public void setBackendApi(String backendApi) {
        this.backendApi = backendApi;
    }

    public String getBackendApi() {
        return this.backendApi;
    }

    /**
     * Returns the POP's view when forwarding succeeds, a 500 view when the domain or core IP
     * cannot be resolved, and otherwise a 200 view after the command is handed to runFSThread;
     * that 200 does not carry the call's outcome.
     */
    public ViewInterface getView(final Map<String, Object> data) throws Exception {

        // number and ani are cast to String, so a non-string value fails with a ClassCastException
        // rather than this check; timeout only needs a non-empty toString.
        if (StringUtils.isEmpty(this.domainId) || StringUtils.isEmpty(this.eventId)
                || StringUtils.isEmpty((String) data.get("number")) || StringUtils.isEmpty((String) data.get("ani"))
                || data.get("timeout") == null || data.get("timeout").toString().isEmpty()) {
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "DomainDialCanNotFindDomainIdOrNumberOrAniOrTimeout",
                    "Cannot find the domainId or number or ani or timeout in domain dial api");
        }
        // number and ani go into the originate's {...} variable list and its dial string, so they
        // may not hold blanks, separators, quotes, '@' or '$'. For example, "+1415,x=y" fails.
        if (!isDialStringToken((String) data.get("number")) || !isDialStringToken((String) data.get("ani"))) {
            FEManager.instance().throwExceptionModel(Level.WARN, 400, "DomainDialInvalidNumberOrAni",
                    "Invalid number or ani in domain dial api");
        }

        int timeout;
        ConfigDomain domain;
        ConfigFarm farm;

        // A missing domain yields null or an id of 0, and both are answered with a 500 view, not a
        // 404.
        domain = ConfigDomainTable.instance().get(this.domainId);

        if ((domain == null) || (domain.getDomainId() == 0)) {
            // Error getting the domain details
            return new ResponseView(500, "Error getting the domain details ", "domainId = " + this.domainId);
        }

        // farm may be null here; later lookups check for that or pass it on to FEEnvManager.
        farm = ConfigFarmTable.instance().getByFarmId(domain.getFarmId());

        // The request gives milliseconds and the command wants seconds, so 30000 becomes 30 and
        // 999 becomes 0 through integer division; a non-numeric value throws
        // NumberFormatException.
        timeout = Integer.parseInt(data.get("timeout").toString());
        timeout /= 1000;
        String cmd = null;
        String destination;
        String callerid = data.get("ani").toString();// ani
        String cnam = null;
        String vccUrl = null;
        String proxy = null;
        String coreIp = null;
        String jitterBuf_msec = null;
        String jitterBuf_bridge = null;
        String recordApiToVms = "";
        String peerXSbcHdrInfoForRefer = null;
        String destinationFromXSbcInfo = null;
        boolean multipleSbcForOutbound = false;
        StateDialog connectingCall = null;

        // The connecting call's region and IPv4 decide both loopback forwarding and, further down,
        // which core server gets the command.
        if (data.get("connectingCallId") != null && !data.get("connectingCallId").toString().isEmpty()) {
            connectingCall = StateDialogTable.getInstance().getByCallId(data.get("connectingCallId").toString());
        }

        // POP forwarding is only tried when both the data center type and the domain type are 1;
        // every other combination dials locally.
        if (ConfManager.instance().getDataCenterType() == 1 && domain.getType() == 1) {
            // A loopback number (+1599 or +1555 prefix) whose connecting call came from another
            // region goes back to that region's POP, found by farm and region.
            if ((connectingCall != null)
                    && (FEManager.instance().isOutsideRequest(connectingCall.getRegion())
                            && (data.get("number").toString().startsWith("+1599")
                                    || data.get("number").toString().startsWith("+1555")))) {
                // the connecting call came from a POP, send the loopback call back to that POP
                log.info("loopback to go to the POP");
                ConfigPop pop = farm == null ? null : ConfigPopTable.instance().getByRegion(farm.getFarmId(), connectingCall.getRegion());
                if (null != pop) {
                    log.info("loopback to go to the POP region:" + pop.getRegion());
                    data.put("proxy", pop.getOutboundProxy());
                    data.put("coreIp", pop.getCoreVip());
                    data.put("domainUid", domain.getDomainUid());
                    ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, pop.getFeVip(),
                            connectingCall.getRegion(), this.domainId, data);
                    // Any code other than 200 falls through and the call is dialed locally
                    // instead.
                    if (view.getHttpResponseCode() == 200)
                        return view;
                }
                log.info("Error forwarding domain dial request to the POP [" + connectingCall.getRegion() + "]");
                // These keys were put in for the POP; leaving them would make the local proxy and
                // coreIp choice below use the POP's addresses. Clearing connectingCall stops its
                // IPv4 from being used as the core IP.
                data.remove("proxy");
                data.remove("coreIp");
                connectingCall = null;
            }
            log.debug("Config POP providerIp {}", data.get("providerIp"));
            if (data.get("providerIp") != null && !data.get("providerIp").toString().isEmpty()
                    && !data.get("providerIp").toString().contentEquals("0")) { // If input is 0, don't route to any
                                                                                // POP.
                String[] array = data.get("providerIp").toString().split(",");
                log.debug("Entered the config POP providerIp {}, farmId {}", data.get("providerIp"), farm);
                for (String providerIp : array) {
                    ConfigPop pop = null;
                    // With a known non-zero farm the lookup is limited to that farm's POPs;
                    // otherwise any POP with that outbound proxy matches.
                    if (null != farm && farm.getFarmId() != 0) {
                        pop = ConfigPopTable.instance().getByOutboundProxy(providerIp,
                                Long.toString(farm.getFarmId()));
                    } else {
                        pop = ConfigPopTable.instance().getByOutboundProxy(providerIp);
                    }
                    log.debug("providerIp {}, pop {}", providerIp, pop);
                    if (pop != null) {
                        data.put("proxy", providerIp);
                        data.put("coreIp", pop.getCoreVip());
                        data.put("domainUid", domain.getDomainUid());
                        ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, pop.getFeVip(),
                                pop.getRegion(), this.domainId, data);
                        // Removed after every attempt, success or not, so a failed POP's proxy and
                        // coreIp never reach the local dial.
                        data.remove("proxy");
                        data.remove("coreIp");
                        if (view.getHttpResponseCode() == 200)
                            return view;

                        log.warn("Error forwarding domain dial request to the POP [" + pop.getRegion() + "]");
                    } else {
                        log.warn("Could not locate the POP based on providerIp: [" + providerIp + "]");
                    }
                }
            }
        }

        // The domain's feature list drives several later choices: multiple-SBC routing, jitter
        // buffer settings, REFER handling and the feature variables appended near the end.
        ArrayList<String> enabledFeatures = ConfigFeatureTable.getInstance()
                .getEnabledFeatures(domain.getDomainUid());
        // Passed to buildFeatureCommand together with the enabled list.
        ArrayList<String> maskedFeatures = new ArrayList<String>(
                Arrays.asList("FLUSH_CONFERENCE_JB_ON_DTX"
                ));
        multipleSbcForOutbound = enabledFeatures.contains("MULTIPLE_SBC_FOR_OUTBOUND");
        log.info("Feature :MULTIPLE_SBC_FOR_OUTBOUND is " + (multipleSbcForOutbound ? "enabled" : "disabled"));

        // With MULTIPLE_SBC_FOR_OUTBOUND enabled, proxy stays null, so the destination always uses
        // the gateway distributor form.
        if (!multipleSbcForOutbound) {
            if (data.get("proxy") != null && !data.get("proxy").toString().isEmpty()) {
                proxy = data.get("proxy").toString();
            } else {
                proxy = FEEnvManager.instance().getOutboundProxy(farm);
            }
        }
        // Core IP precedence: the IPv4 of a connecting call in this region, then a coreIp from the
        // request, then the farm's default from FEEnvManager.
        if (connectingCall != null && !FEManager.instance().isOutsideRequest(connectingCall.getRegion())) {
            coreIp = connectingCall.getIpv4();
            log.info("Dial API: connecting callID belongs to FS Ipv4:" + coreIp + " In the region:"
                    + connectingCall.getRegion());

        } else if (data.get("coreIp") != null && !data.get("coreIp").toString().isEmpty()) {
            coreIp = data.get("coreIp").toString();
        } else {
            coreIp = FEEnvManager.instance().getCoreIp(farm);
        }

        if (StringUtils.isEmpty(coreIp)) {
            // Error getting the core ip for the domainId
            return new ResponseView(500, "Error getting the core ip for the domainId", this.domainId);
        }

        // Use the vcc url from the request, falling back to the domain's configured one
        if (data.get("vccUrl") != null && !data.get("vccUrl").toString().isEmpty()) {
            vccUrl = data.get("vccUrl").toString();
        } else {
            vccUrl = FEEnvManager.instance().getVccUrl(domain);
        }
        if (data.get("cnam") != null && !data.get("cnam").toString().isEmpty()) {
            // URL-encoded as UTF-8 so it fits in the variable list, e.g. "Front Desk" becomes
            // "Front+Desk"; without cnam the name is "_undef_".
            cnam = URLEncoder.encode(data.get("cnam").toString(), "UTF-8");
        }

        if (data.get("recordParams") != null && !data.get("recordParams").toString().isEmpty()) {

            // The same uuid becomes origination_uuid and is handed to getRecordMultiVariable, so
            // the recording variables refer to the call being created.
            String uuid = FEManager.instance().generateUuid();
            recordApiToVms += "origination_uuid=" + uuid;
            String recordFilePath = FEManager.instance().getRecordFilePath((Map) data.get("recordParams"),
                    this.eventId, this.backendApi);
            log.debug("recordFilePath - " + recordFilePath);
            String recordEventId = this.eventId;
            // A request recordEventId overrides eventId only for the multi-variable part;
            // getRecMaxTime below receives the raw request value.
            if (data.get("recordEventId") != null && !data.get("recordEventId").toString().isEmpty()) {
                recordEventId = data.get("recordEventId").toString();
            }
            String recordMultiVariable = FEManager.instance().getRecordMultiVariable((Map) data.get("recordParams"), recordEventId, domain,
                    null, this.backendApi, uuid);
            log.debug("recordMultiVariable - " + recordMultiVariable);
            String recordRecMax = FEManager.instance().getRecMaxTime((Map) data.get("recordParams"), (String) data.get("recordEventId"),
                    this.backendApi);
            log.debug("recordRecMax - " + recordRecMax);
            if (StringUtils.isNotEmpty(recordMultiVariable)) {
                recordApiToVms += "," + recordMultiVariable;
            }
            if (StringUtils.isNotEmpty(recordFilePath) && StringUtils.isNotEmpty(recordRecMax)) {
                // Recording on answer is added only when both the file path and the max time are
                // non-empty, and the two are joined with nothing between them.
                recordApiToVms += ",execute_on_answer='record_session::" + recordFilePath + recordRecMax + "'";
            }

            log.debug("recordApiToVms - " + recordApiToVms);
        }

        // With a type, the command carries type and AMD settings and the destination's second
        // argument is 777. Without one, the call is parked with &park(). Both branches share the
        // other variables.
        if (data.get("type") != null && !data.get("type").toString().isEmpty()) {
            // fax, amd and voice are accepted in any letter case and the value is copied into the
            // command unchanged.
            if (!data.get("type").toString().equalsIgnoreCase("fax")
                    && !data.get("type").toString().equalsIgnoreCase("amd")
                    && !data.get("type").toString().equalsIgnoreCase("voice")) {
                FEManager.instance().throwExceptionModel(Level.WARN, 404, "DomainDialUnrecognizedType",
                        "type param is invalid:" + data.get("type").toString());
            }

            // The seconds value is checked again here, and that result feeds leg_progress_timeout,
            // originate_timeout and backend_answer_timeout.
            timeout = UserValidation.instance().validateCallTimeout(timeout);

            // The leading expand makes the server expand the ${...} expressions in the destination
            // before dialing.
            cmd = "expand originate {" + "leg_progress_timeout=" + timeout + ",originate_timeout=" + timeout
                    + ",hangup_after_bridge=false,park_after_bridge=true"
                    + ",ignore_early_media=true" + ",sip_cid_type=pid" + ",origination_caller_id_name="
                    + (cnam == null ? "_undef_" : cnam) + ",origination_caller_id_number=" + callerid
                    + ",backend_api=" + this.backendApi + ",event_id=" + this.eventId + ",type="
                    + data.get("type") + ",vcc_url=" + vccUrl + ",domain_uid=" + domain.getDomainUid()
                    + ",curl_connect_timeout=" + ConfManager.instance().getCurlConnTimeout()
                    + ",curl_timeout=5,playback_delimiter=|,playback_terminators=none";

            if (data.get("analyzeTime") != null && !data.get("analyzeTime").toString().isEmpty()) {
                // Values below 2000 are replaced with 3500 and also written back into data, so
                // 1500 becomes 3500 while 2000 is kept.
                if (Integer.parseInt(data.get("analyzeTime").toString()) < 2000) {
                    data.put("analyzeTime", "3500");
                }
                cmd += ",analyzeTime=" + data.get("analyzeTime");
            }

            if (data.get("maxAMGreetingTime") != null && !data.get("maxAMGreetingTime").toString().isEmpty()) {
                cmd += ",maxAMGreetingTime=" + data.get("maxAMGreetingTime").toString();
            }
            if (proxy != null && !proxy.isEmpty()) {
                // With a proxy, the call goes over the sipinterface profile straight to
                // number@proxy. Without one, a gateway is picked at dial time from
                // outbound-gateways, leaving out those the profile reports as down.
                destination = "sofia/sipinterface/" + data.get("number").toString() + "@" + proxy + " " + "777";
            } else {
                destination = "sofia/gateway/${distributor outbound-gateways ${sofia profile sipinterface gwlist down}}/"
                        + data.get("number").toString() + " " + "777";
            }
        } else {

            timeout = UserValidation.instance().validateCallTimeout(timeout);

            cmd = "expand originate {" + "leg_progress_timeout=" + timeout + ",originate_timeout=" + timeout
                    + ",hangup_after_bridge=false,park_after_bridge=true"
                    + ",ignore_early_media=true" + ",sip_cid_type=pid" + ",origination_caller_id_name="
                    + (cnam == null ? "_undef_" : cnam) + ",origination_caller_id_number=" + callerid
                    + ",backend_api=" + this.backendApi + ",event_id=" + this.eventId + ",vcc_url=" + vccUrl
                    + ",domain_uid=" + domain.getDomainUid() + ",curl_connect_timeout="
                    + ConfManager.instance().getCurlConnTimeout() + ",curl_timeout=5"
                    + ",playback_delimiter=|,playback_terminators=none";
            if (proxy != null && !proxy.isEmpty()) {
                destination = "sofia/sipinterface/" + data.get("number").toString() + "@" + proxy + " "
                        + "&park()";
            } else {
                destination = "sofia/gateway/${distributor outbound-gateways ${sofia profile sipinterface gwlist down}}/"
                        + data.get("number").toString() + " " + "&park()";
            }
        }
        // Added after both branches, so typed and untyped calls both get it.
        cmd += String.format(",backend_answer_timeout=%d", timeout);
        jitterBuf_msec = "jitterbuffer_msec=120:200:20";
        // Without JB_FOR_CALL the jitterbuffer variable is still sent, but with an empty value.
        if (!enabledFeatures.contains("JB_FOR_CALL")) {
            jitterBuf_msec = "jitterbuffer_msec=";
        }
        // The bridge jitter buffer needs both JB_FOR_CALL and JB_ON_BRIDGE.
        if (enabledFeatures.contains("JB_FOR_CALL") && enabledFeatures.contains("JB_ON_BRIDGE")) {
            jitterBuf_bridge = "rtp_jitter_buffer_during_bridge=true";
        }
        cmd += "," + jitterBuf_msec;

        // Loopback numbers get extra SIP headers; the core server host comes from the domain's
        // configured vccUrl, not from a vccUrl given in the request.
        if (data.get("number").toString().startsWith("+1599") || data.get("number").toString().startsWith("+1555")) {
            log.debug("DomainDialModel number is a loopback number");

            cmd += ",sip_h_X-Core-Server=" + FEManager.instance().getHostname(domain.getVccUrl());
            cmd += ",sip_h_X-Domain=" + domain.getDomainUid();
            cmd += ",sip_h_X-Sender=VMS";
        }

        // The REFER_TRANSFER feature takes precedence; the domain's own referTransfer flag is only
        // checked when that feature is off and the data center type is 1.
        if (enabledFeatures.contains("REFER_TRANSFER")) {
            cmd += ",fvs_refer_phase1_enabled=true";
        } else if ((domain != null) && (ConfManager.instance().getDataCenterType() == 1)
                && (domain.getReferTransfer() == 1)) {

            if ((data.get("sbc_session_info") != null) && (!data.get("sbc_session_info").toString().isEmpty())) {
                peerXSbcHdrInfoForRefer = data.get("sbc_session_info").toString();
                // A valid SBC IP from sbc_session_info replaces the destination built above with a
                // parked call to number@sbcIp, even for typed calls.
                destinationFromXSbcInfo = FEManager.instance().getSBCIpAndValidateXSBCHeader(peerXSbcHdrInfoForRefer);
                if (StringUtils.isNotBlank(destinationFromXSbcInfo)) {
                    destination = "sofia/sipinterface/" + data.get("number").toString() + "@"
                            + destinationFromXSbcInfo + " " + "&park()";
                    log.info("Routing the call to SBC IP " + destinationFromXSbcInfo + " for dialing number - "
                            + data.get("number").toString());

                    if (enabledFeatures.contains("REFER_HONOR_RR")) {
                        log.info("REFER_HONOR_RR_FEATURE is enabled for dialing number - "
                                + data.get("number").toString());
                    } else {
                        // The request's X-Peer header is removed before getSipHeaders appends the
                        // request headers below, so only the X-Peer value added on the next line
                        // is sent.
                        if (data.get("sipHeaders") != null) {
                            FEManager.instance().removeSipHeader((Map) data.get("sipHeaders"), "X-Peer");
                        }

                        cmd += ",sip_h_X-Peer=" + peerXSbcHdrInfoForRefer;
                        log.info("REFER_HONOR_RR_FEATURE is disabled for dialing number - "
                                + data.get("number").toString() + ". Adding X-Peer");
                    }

                } else {
                    log.info("INVALID SBC IP received in X-SBC header : " + destinationFromXSbcInfo
                            + " for dialing number - " + data.get("number").toString());
                }

            } else {
                log.debug("VCC did not send 'sbc_session_info' param in the dial API for dialing number - "
                        + data.get("number").toString() + ". Not doing REFER routing");
            }
        }

        if (data.get("vccCallID") != null && !data.get("vccCallID").toString().isEmpty()) {
            cmd += ",vcc_call_id=" + data.get("vccCallID").toString();
        }

        if (data.get("sbcInfo") != null && !data.get("sbcInfo").toString().isEmpty()) {
            cmd += ",Five9-SBC-Info=call;" + data.get("sbcInfo").toString();
        }

        String group = data.get("group") != null ? data.get("group").toString() : "";
        // A domain flag of 1 selects route=cpx, and any other value selects sbc. With group "7"
        // and flag 1 the value is "ITSP-call;grp=7;route=cpx".
        String route = domain.getRouteToCloudSipProxy() == 1 ? "cpx" : "sbc";
        log.debug("Domain {} has RouteToCloudSipProxy set to {}", domain.getDomainUid(),
                domain.getRouteToCloudSipProxy());
        if (!group.isEmpty()) {
            cmd += ",Five9-Info=ITSP-call;grp=" + group + ";route=" + route;
        } else {
            cmd += ",Five9-Info=route=" + route;
        }

        if (StringUtils.isNotBlank(jitterBuf_bridge)) {
            cmd += "," + jitterBuf_bridge;
        }
        cmd += ",to_user=" + data.get("number").toString();

        if (data.get("sipHeaders") != null) {
            // X-UUI=true is added only when the request brings its own SIP headers.
            cmd += FEManager.instance().getSipHeaders((Map) data.get("sipHeaders"));
            cmd += ",sip_h_X-UUI=true";
        }

        cmd += ",sip_h_X-Five9-Region=" + ConfManager.instance().getRegion();
        // Appended as built by buildFeatureCommand from the enabled and masked lists, without a
        // separating comma here.
        cmd += FEManager.instance().buildFeatureCommand(enabledFeatures, maskedFeatures);

        // recordApiToVms is non-empty only when recordParams was given, and then it starts with
        // origination_uuid.
        if (StringUtils.isNotEmpty(recordApiToVms)) {
            cmd += "," + recordApiToVms;
        }

        // Enable media statistics
        cmd += ",fvs_media_stat_enabled=true";

        // The closing brace ends the variable list, and the destination follows right after it, as
        // in "}sofia/sipinterface/+14155550100@proxy &park()".
        cmd += "}";
        cmd += destination;
        log.debug("DomainDialModel command:" + cmd);

        // Whether runFSThread retries the request comes only from configuration, not from the
        // request.
        Retry reTryDialRequest = ConfManager.instance().isDialRetry() ? Retry.RETRY : Retry.NO_RETRY;
        log.debug("reTryDialRequest set to " + reTryDialRequest + " in ConfManager");
        fsm.runFSThread(cmd, coreIp, null, true, reTryDialRequest);
        log.debug("DomainDialModel returning 200OK");
        return new ResponseView(200, "Sent Originate request", "ESL request sent");

    }

    /**
     * A value passes when it has no whitespace and none of the characters { } ' , @ $;
     * "+14155550100" passes, while "+1 415" and "1@x" fail.
     */
    private static boolean isDialStringToken(String value) {
        return !StringUtils.containsWhitespace(value) && !StringUtils.containsAny(value, "{}',@$");
    }
}
