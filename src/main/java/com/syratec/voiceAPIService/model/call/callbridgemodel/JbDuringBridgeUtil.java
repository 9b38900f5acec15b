/*
 * Decides whether the jitter buffer stays on while two legs are bridged, and writes that choice as
 * an rtp_jitter_buffer_during_bridge assignment.
 */
package com.syratec.voiceAPIService.model.call.callbridgemodel;

import com.syratec.voiceAPIService.db.tables.ConfigStationTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class JbDuringBridgeUtil {
    private static final String JITTER_BUFFER_VAR = "rtp_jitter_buffer_during_bridge";
//  JB_FOR_AGENT + JB_ON_BRIDGE(Check agent features)
//  JB_FOR_CALL + JB_ON_BRIDGE(Check call features)

    private JbDuringBridgeUtil() {
    }

    /**
     * Requires JB_ON_BRIDGE plus JB_FOR_AGENT when the To user is a station, or plus JB_FOR_CALL
     * otherwise.
     */
    public static boolean isJbDuringBridge(List<String> enabledFeatures, StateDialog callDialog) {
        String jitterBufferFeature = ConfigStationTable.instance().isStation(callDialog.getSipToUser()) ? "JB_FOR_AGENT" : "JB_FOR_CALL";
        return enabledFeatures.contains(jitterBufferFeature) && enabledFeatures.contains("JB_ON_BRIDGE");
    }

    /**
     * Same test without a dialog, always using JB_FOR_CALL.
     */
    public static boolean isJbDuringBridge(List<String> enabledFeatures) {
        return enabledFeatures.contains("JB_FOR_CALL") && enabledFeatures.contains("JB_ON_BRIDGE");
    }

    /**
     * A non-blank command gets ;rtp_jitter_buffer_during_bridge=true or false appended. A blank
     * command is replaced by a standalone uuid_setvar_multi for callUuid.
     */
    public static String generateCmdWithJbDuringBridge(String callUuid, String command, boolean isJitterBufferEnabled) {
        String jitterBufferSetting = JITTER_BUFFER_VAR + "=" + isJitterBufferEnabled;
        if (StringUtils.isNotBlank(command)) {
            return command + ";" + jitterBufferSetting;
        }
        return String.format("uuid_setvar_multi %s %s", callUuid, jitterBufferSetting);
    }
}
