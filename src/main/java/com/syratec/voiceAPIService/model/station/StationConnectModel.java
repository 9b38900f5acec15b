/*
 * Builds and sends the FS originate command that connects a station to an event. getView first
 * resolves the station, its domain and its farm, either from objects the caller has already loaded
 * or from the config tables. It then takes the core IP, VCC URL and proxy from the request data
 * when given, or from FEEnvManager when not. The station type decides the dial contact and the SIP
 * interface. All of this goes into an "expand originate {variables}interface/contact &park()"
 * string, which FSManager sends. channelValue cleans each request value before it is placed in the
 * variable list.
 */
package com.syratec.voiceAPIService.model.station;

import com.syratec.voiceAPIService.common.StationRegistrationStatus;
import com.syratec.voiceAPIService.db.tables.ConfigCodecProfiles;
import com.syratec.voiceAPIService.db.tables.ConfigCodecProfilesTable;
import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigDomainTable;
import com.syratec.voiceAPIService.db.tables.ConfigFarm;
import com.syratec.voiceAPIService.db.tables.ConfigFarmTable;
import com.syratec.voiceAPIService.db.tables.ConfigFeatureTable;
import com.syratec.voiceAPIService.db.tables.ConfigStation;
import com.syratec.voiceAPIService.db.tables.ConfigStationTable;
import com.syratec.voiceAPIService.db.tables.RegsTable;
import com.syratec.voiceAPIService.manager.ConfManager;
import com.syratec.voiceAPIService.manager.FEEnvManager;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.validation.UserValidation;
import com.syratec.voiceAPIService.view.ExceptionView;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The StationConnect call in the back end does the originate request from FS. It is
 * querying the DB to find out what type of station can be connected and details of it.
 * The eventId is passed along in the originate variables.
 */
public class StationConnectModel {
    /**
     * Used both as the key for the station lookups and as the station_id channel variable.
     */
    private String stationId;
    /**
     * Must be set before getView is called; a null event id is reported as a 404.
     */
    private String eventId;

    static Logger log = LoggerFactory.getLogger(StationConnectModel.class);
    /**
     * Each model has its own FSManager, which sends the finished command.
     */
    FSManager fsm = new FSManager();

    public StationConnectModel() {
    }

    public StationConnectModel(String stationId, String eventId) {
        this.stationId = stationId;
        this.eventId = eventId;
    }

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    public String getStationId() {
        return this.stationId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventId() {
        return this.eventId;
    }

    /**
     * data holds request values under keys such as coreIp, proxy, ani, timeout and uuid. objMap
     * may carry "station", "domain" and "farm" objects that are already loaded, and each one
     * missing is looked up on its own. The method returns 500 views for lookup failures and an FS
     * "-ERR" reply, and 200 once the command has been sent.
     */
    public ViewInterface getView(Map<String, String> data, HashMap<String, Object> objMap) throws ExceptionView {
        if (this.eventId == null) {
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "StationConnectCanNotFindEventId", "Cannot find the event id in station connect api");
        }

        String cmd = null;
        ConfigCodecProfiles codec = null;
        String contact = null;
        String coreIp = null;
        String proxy = null;
        String sender = null;
        ConfigStation station = null;
        ConfigFarm farm = null;
        ConfigDomain domain = null;

        if (objMap != null) {
            station = (ConfigStation) objMap.get("station");
            if (station == null) {
                station = ConfigStationTable.instance().get(this.stationId);
                if (station == null) {
                    return new ResponseView(500, "Error getting station details for the stationId", this.stationId);
                }
            }
            domain = (ConfigDomain) objMap.get("domain");
            if (domain == null) {
                domain = ConfigDomainTable.instance().getByDomainId(station.getDomainId());
            }
            farm = (ConfigFarm) objMap.get("farm");
            if (farm == null) {
                farm = ConfigFarmTable.instance().getByStationUid(this.stationId);
            }
        } else {
            station = ConfigStationTable.instance().get(this.stationId);
            if (station == null) {
                return new ResponseView(500, "Error getting station details for the stationId", this.stationId);
            }
            farm = ConfigFarmTable.instance().getByDomainId(station.getDomainId());
            domain = ConfigDomainTable.instance().getByDomainId(station.getDomainId());
        }
        // The default interface. The softphone branch and the multi-SBC PSTN branch replace it
        // with a gateway route.
        String sipInterface = "sofia/sipinterface/";
        if (domain == null) {
            return new ResponseView(500, "Error getting domain for the stationId", this.stationId);
        }

        // Get Enabled features for the domain
        ArrayList<String> enabledFeatures = ConfigFeatureTable.getInstance().getEnabledFeatures(domain.getDomainUid());
        // Features to be excluded
        ArrayList<String> maskedFeatures = new ArrayList<String>(Arrays.asList("FLUSH_CONFERENCE_JB_ON_DTX"));

        // A coreIp in the request overrides the farm's. It is not passed through channelValue
        // because it is the target given to runFSThread, not part of the variable list.
        if (StringUtils.isNotEmpty(data.get("coreIp"))) {
            coreIp = data.get("coreIp");
        } else {
            coreIp = FEEnvManager.instance().getCoreIp(farm);
        }
        if (StringUtils.isEmpty(coreIp)) {
            return new ResponseView(500, "Error getting the core ip for the stationId", this.stationId);
        }

        String vccUrl = null;
        if (StringUtils.isNotEmpty(data.get("vccUrl"))) {
            // Values from the request are embedded in the brace-delimited variable list, so they
            // go through channelValue. Values from FEEnvManager are used as they are.
            vccUrl = channelValue(data.get("vccUrl"));
        } else {
            vccUrl = FEEnvManager.instance().getVccUrl(domain);
        }

        if (StringUtils.isNotEmpty(data.get("proxy"))) {
            proxy = channelValue(data.get("proxy"));
        } else {
            proxy = FEEnvManager.instance().getOutboundProxy(farm);
        }

        // The farm is checked only here, after getCoreIp and getOutboundProxy have been called
        // with it. A missing farm gives a 500 even when the request supplied a proxy.
        if (farm == null || proxy == null) {
            return new ResponseView(500, "Error getting farm details for the stationId", this.stationId);
        }

        String callerid = channelValue(data.get("ani"));
        if (station.getType() == 3 /* Station.TYPE_SOFTPHONE */) {
            if ((ConfManager.instance().getDataCenterType() == 0
                    && RegsTable.getInstance().isRegistered(Long.toString(station.getSipUsername()))==StationRegistrationStatus.FOUND)
                    || (ConfManager.instance().getDataCenterType() == 1)) {
                contact = Long.toString(station.getSipUsername());
                // The ${...} expressions are left for the "expand" prefix of the command to
                // evaluate on the FS side.
                sipInterface = "sofia/gateway/${distributor agent-gateways ${sofia profile sipinterface gwlist down}}/";
                sender = "FVS";
            } else {
                log.warn("Did not find registation in DB  for Station with id = " + this.stationId);
            }
            log.debug("StationConnectModel getView() softphone contact:" + contact);
            // A codec id of 0 or less means no profile, so no codec variables are added later.
            if (station.getCodecId() > 0) {
                codec = ConfigCodecProfilesTable.instance().getById(station.getCodecId());
            }
        } else if (station.getType() == 1 /*Station.TYPE_GATEWAY*/) {
            contact = station.getUri();
            log.debug("StationConnectModel getView() gateway uri:" + contact);
            if (station.getCodecId() > 0) {
                codec = ConfigCodecProfilesTable.instance().getById(station.getCodecId());
            }
        } else if (station.getType() == 2 /*Station.TYPE_PSTN*/) {
            String number = station.getNumber();

            log.debug("StationConnectModel getView() pstn number [" + number + "] ");

            if (StringUtils.isEmpty(number)) {
                return new ResponseView(500, "Invalid number for the station", this.stationId);
            }

            // Without MULTIPLE_SBC_FOR_OUTBOUND the number is routed through the proxy: number 100
            // and proxy p1 give the contact "100@p1".
            if (enabledFeatures.contains("MULTIPLE_SBC_FOR_OUTBOUND")) {
                sipInterface = "sofia/gateway/${distributor outbound-gateways ${sofia profile sipinterface gwlist down}}/";
                contact = number;
            } else {
                contact = number + "@" + proxy;
            }

            log.debug("StationConnectModel getView() pstn contact [" + contact + "] ");
        }

        // Also reached by any type other than 1, 2 or 3, since contact is then never set.
        if (StringUtils.isEmpty(contact)) {
            ResponseView view = new ResponseView(500, "Error getting the uri or the contact for the stationId", this.stationId);
            FEManager.instance().throwExceptionView(Level.WARN, view);
        }

        if (StringUtils.isEmpty(callerid)) {
            callerid = "'+18001231234'";
        }

        // Jitter buffer settings for the agent leg
        String jitterBuf_msec = "jitterbuffer_msec=120:200:20"; // default
        String jitterBuf_bridge = null; // default
        if (!enabledFeatures.contains("JB_FOR_AGENT")) {
            jitterBuf_msec = "jitterbuffer_msec=";
        }
        if ((enabledFeatures.contains("JB_FOR_AGENT")) && (enabledFeatures.contains("JB_ON_BRIDGE"))) {
            jitterBuf_bridge = "rtp_jitter_buffer_during_bridge=true";
        }

        cmd = "expand originate {origination_caller_id_name=" + callerid + ",origination_caller_id_number=" + callerid
                + ",hangup_after_bridge=false,uuid_bridge_park_on_cancel=true,park_after_bridge=true,ignore_early_media=true"
                + ",vcc_url=" + vccUrl + ",domain_uid=" + domain.getDomainUid() + ",station_id=" + channelValue(this.stationId) + ",backend_api=connect"
                + ",event_id=" + channelValue(this.eventId) + ",curl_connect_timeout=" + ConfManager.instance()
                .getCurlConnTimeout() + ",curl_timeout=5,playback_delimiter=|,playback_terminators=none"
                + "," + jitterBuf_msec;
        cmd = cmd + "," + "sip_invite_to_params=domainId=" + domain.getDomainUid();

        if (StringUtils.isNotEmpty(data.get("otgName"))) {
            cmd = cmd + "," + "sip_invite_from_params=otg=" + channelValue(data.get("otgName"));
        }

        if (StringUtils.isNotEmpty(data.get("sbcInfo"))) {
            cmd = cmd + "," + "Five9-SBC-Info=call;" + channelValue(data.get("sbcInfo"));
        }

        if (StringUtils.isNotEmpty(data.get("group"))) {
            cmd = cmd + "," + "Five9-Info=ITSP-call;grp=" + channelValue(data.get("group"));
        }
        if (StringUtils.isNotEmpty(data.get("uuid"))) {
            cmd = cmd + "," + "origination_uuid=" + channelValue(data.get("uuid"));
        }
        if (StringUtils.isNotEmpty(data.get("vccCallID"))) {
            cmd = cmd + "," + "vcc_call_id=" + channelValue(data.get("vccCallID"));
        }

        // If the station is Gateway type then adding the GW sbc proxy in route
        // uri
        if (station.getType() == 1 /*Station.TYPE_GATEWAY*/) {
            if (!ConfManager.instance().getGWSBCZone().equals("0.0.0.0")) {
                proxy = ConfManager.instance().getGWSBCZone();
            }
            log.debug("GATEWAY_VAL adding route_uri");
            cmd = cmd + "," + "sip_route_uri=sip:" + proxy;
        }

        if (station.getType() == 1 /*Station.TYPE_GATEWAY*/) {
            if (!ConfManager.instance().getUCSBCZone().equals("0.0.0.0")) {
                proxy = ConfManager.instance().getUCSBCZone();
            }
            log.debug("UC adding route_uri");
            cmd = cmd + "," + "sip_route_uri=sip:" + proxy;
        }

        // The request's timeout is in milliseconds, and integer division truncates it: "30000"
        // becomes 30 and "1500" becomes 1. The validated result sets all three timeouts. A value
        // that is not numeric makes parseInt throw NumberFormatException.
        if (StringUtils.isNotEmpty(data.get("timeout"))) {
            // originate_timeout and leg_progress_timeout values
            // are derived from the timeout attribute from the request
            int timeout = Integer.parseInt(data.get("timeout"));
            timeout = timeout / 1000; // convert to seconds
            timeout = UserValidation.instance().validateCallTimeout(timeout);
            cmd = cmd + "," + "originate_timeout=" + timeout + "," + "leg_progress_timeout="
                    + timeout + "," + "bridge_answer_timeout=" + timeout;
        }

        // JB on Bridge to WebRTC agent
        if (StringUtils.isNotBlank(jitterBuf_bridge)) {
            cmd = cmd + "," + jitterBuf_bridge;
        }

        cmd = cmd + "," + "after_recovery_app=park";

        String codecList = null;
        String bleg_codecList = null;
        if (codec != null) {
            // The payload type is added only when it falls between 96 and 127, the dynamic RTP
            // range. For example, 101 is added and 95 is not.
            if (codec.getPtype() > 95 && codec.getPtype() < 128) {
                cmd = cmd + "," + "rfc2833-pt=" + codec.getPtype();
            }
            codecList = FEManager.instance().getCodecList(codec);
            bleg_codecList = FEManager.instance().getBLegCodecList(codec);
            if (StringUtils.isNotEmpty(bleg_codecList)) {
                cmd = cmd + "," + "X-Bleg-Codec" + "=";
                // Wrapping the list in \' quotes keeps the commas inside it from splitting the
                // variable list.
                cmd = cmd + "\\'"; // escape operator
                cmd = cmd + bleg_codecList;
                cmd = cmd + "\\'"; // terminate escape operator
            }
        }

        log.debug("StationConnectModel getView() softphone contact:" + contact);

        if (StringUtils.isNotEmpty(codecList)) {
            cmd = cmd + "," + "codec_string" + "=";
            cmd = cmd + "\\'"; // escape operator
            cmd = cmd + codecList;
            cmd = cmd + "\\'"; // terminate escape operator
        }

        // Only softphone stations that take the gateway route set a sender.
        if (sender != null) {
            cmd = cmd + "," + "X-Sender" + "=" + sender;
        }

        if (StringUtils.isNotEmpty(data.get("verintDataSource"))) {
            cmd = cmd + "," + "sip_h_X-DataSource=" + channelValue(data.get("verintDataSource"));
        }

        // Only PSTN stations carry the request's stationId as a SIP header.
        if (station.getType() == 2 /*Station.TYPE_PSTN*/ && StringUtils.isNotEmpty(data.get("stationId"))) {
            cmd = cmd + "," + "sip_h_X-Five9-StationId=" + channelValue(data.get("stationId"));
        }
        cmd = cmd + "," + "sip_h_X-Five9-Region=" + ConfManager.instance().getRegion();
        cmd = cmd + "," + "fvs_media_stat_enabled=true";

        cmd = cmd + FEManager.instance().buildFeatureCommand(enabledFeatures, maskedFeatures);

        // Closes the variable list, then adds the interface, the contact and the park application.
        // For example, "...}sofia/sipinterface/100@p1 &park()".
        cmd = cmd + "}"
                + sipInterface
                + contact + " " + "&park()";

        log.debug("StationConnectModel originate request: [" + cmd + "] ");

        // Softphone stations in data center type 0 use the blocking call
        boolean thread = (station.getType() != 3) || (ConfManager.instance().getDataCenterType() != 0);
        String ret = fsm.runFSThread(cmd, coreIp, null, thread);
        // A reply that contains "-ERR" becomes a 500 carrying the reply text. A blank or null
        // reply counts as success.
        if (StringUtils.isNotBlank(ret) && ret.contains("-ERR")) {
            return new ResponseView(500, "Connect request failed", "Error response from FS " + ret);
        }

        log.debug("StationConnectModel returning 200OK");

        return new ResponseView(200, "Sent Originate request", "ESL request sent");
    }

    /**
     * Removes control characters, whitespace, braces, '$', '&' and backslashes, and puts a
     * backslash before each comma. These characters could otherwise close the variable list, start
     * an expression for expand, or begin the application part, and a bare comma would split a
     * value in two. For example, "a b,c$" becomes "ab\,c". A null value is returned as null.
     */
    private static String channelValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (Character.isISOControl(c) || Character.isWhitespace(c)
                    || c == '{' || c == '}' || c == '$' || c == '&' || c == '\\') {
                continue;
            }
            if (c == ',') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

}
