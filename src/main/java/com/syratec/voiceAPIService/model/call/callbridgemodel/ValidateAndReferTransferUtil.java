/*
 * Decides whether two bridged calls can be handed off by a refer transfer and, if so, triggers it
 * through FSManager. validateAndReferTransfer runs a fixed chain of checks and stops at the first
 * one that fails, returning false. The checks are, in order: data-center type, non-blank dialogs,
 * the REFER_TRANSFER and INVITE_WITH_REPLACES feature flags, no station on either leg, no loopback
 * prefix, matching carriers once both legs leave state 0, and a bridged toCall channel. Only when
 * all of them pass does it pick a leg with direction 0, set a channel variable on it and ask
 * FSManager to send the refer. Configuration comes from the ConfManager singleton and fresh dialog
 * rows from StateDialogTable, and the answer wait blocks the calling thread.
 */
package com.syratec.voiceAPIService.model.call.callbridgemodel;

import com.syratec.voiceAPIService.db.tables.ConfigStationTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.ConfManager;
import com.syratec.voiceAPIService.manager.FSManager;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ValidateAndReferTransferUtil {
    
    private static final Logger logger = LoggerFactory.getLogger(ValidateAndReferTransferUtil.class);
    
    // Number prefixes that mark a loopback call
    private static final String[] INVALID_PREFIXES =
            {"+1599", "+1555", "599", "555", "1599", "1555"};
    
    private ValidateAndReferTransferUtil() {
        // declare private to avoid class getting instantiated
    }
    
    /**
     * Returns true only when the refer was sent and FSManager reported success; each rejection
     * logs its reason and returns false without sending anything to the calls. Configuration and
     * flag checks run before the blocking carrier wait, and the bridge status query runs after it.
     * enabledFeatures must be non-null, while the dialogs are null-checked by validateDialogs
     * before any other getter is used.
     */
    public static boolean validateAndReferTransfer(StateDialog callDialog, StateDialog toCallDialog, List<String> enabledFeatures, FSManager fsManager) {
        
        // Validate data center type
        if (!isDataCenterSupported()) {
            logger.info("Refer transfer not supported: not in DC environment");
            return false;
        }
        
        // Validate input params
        if (!validateDialogs(callDialog, toCallDialog)) {
            return false;
        }
        
        // Validate Feature Flag
        if (!enabledFeatures.contains("REFER_TRANSFER")) {
            logger.info("validateAndReferTransfer - REFER_TRANSFER feature is disabled; Refer transfer is not supported");
            return false;
        }
        
        if (!enabledFeatures.contains("INVITE_WITH_REPLACES")) {
            logger.info("validateAndReferTransfer - IWR feature is disabled; Refer transfer is not supported");
            return false;
        }
        
        // Validate agent involvement
        if (isAgentInvolved(callDialog, toCallDialog)) {
            logger.info("Refer transfer not supported: at least one party is an agent");
            return false;
        }
        
        // Loopback calls are not refer transferred
        if (isLoopbackCall(callDialog.getSipToUser(), toCallDialog.getSipToUser())) {
            logger.info("Refer transfer not supported: loopback call detected");
            return false;
        }
        
        // Wait for both calls to be answered and get their carriers
        String carrier = waitForAnswerAndGetCarrier(callDialog);
        String toCarrier = waitForAnswerAndGetCarrier(toCallDialog);
        
        // Validate carrier
        if (!isCarrierValidAndMatching(carrier, toCarrier, callDialog.getUuid(), toCallDialog.getUuid())) {
            logger.info("Refer transfer not supported: carrier mismatch or null");
            return false;
        }
        
        // Check if channels are bridged
        if (!isChannelBridged(toCallDialog, fsManager)) {
            logger.info("Refer transfer not supported: toCallUuid {} is not bridged", toCallDialog.getUuid());
            return false;
        }
        
        // Execute refer transfer
        return executeReferTransfer(callDialog, toCallDialog, fsManager);
    }

    /**
     * Polls StateDialogTable until the dialog's state is no longer 0 and returns the carrier read
     * on the last poll. It returns null on blank input, interruption, a vanished row or timeout.
     * If the passed dialog already has a non-zero state, its own carrier is returned without
     * sleeping. Example: interval 200 and max retry 5 allow at most five 200 ms sleeps, 1000 ms in
     * total, before the "not answered" warning.
     */
    public static String waitForAnswerAndGetCarrier(StateDialog callDialog) {

        if (callDialog == null || StringUtils.isBlank(callDialog.getUuid())) {
            logger.warn("waitForAnswerAndGetCarrier: callDialog or UUID is null/blank");
            return null;
        }

        String callUuid = callDialog.getUuid();
        int callState = callDialog.getState();
        String carrier = callDialog.getCarrier();

        ConfManager confManager = ConfManager.instance();
        int queryInterval = confManager.getReferXferAnsStateChkInterval();
        int queriesLeft = confManager.getReferXferAnsStateChkMaxRetry();
        // maxRetry keeps the original count for the timeout log, because the loop counts
        // queriesLeft down to zero.
        int maxRetry = queriesLeft;

        logger.info("Waiting for uuid {} to reach answered state", callUuid);

        // Wait for call to be in answered state, up to configured attempts
        while (callState == 0 && queriesLeft > 0) {
            try {
                logger.debug("Waiting {}ms for uuid {} to reach answered state", queryInterval, callUuid);
                // The sleep comes before each query, so an unanswered leg always costs at least
                // one full interval, even if it answers right after the check.
                Thread.sleep(queryInterval);
            } catch (InterruptedException e) {
                logger.error("Interrupted while waiting for answered state: {}", e.getMessage());
                // Restores the interrupt flag so callers further up can still see the interrupt
                // after null is returned.
                Thread.currentThread().interrupt();
                return null;
            }

            // Re-reads the row on each pass. The passed-in dialog object is not updated, so the
            // fresh state and carrier exist only in these locals.
            StateDialog updatedCallDialog = StateDialogTable.getInstance().getRowByUuid(callUuid);

            if (updatedCallDialog == null || StringUtils.isBlank(updatedCallDialog.getUuid())) {
                logger.warn("waitForAnswerAndGetXCarrier -  Dialog for uuid {} does not exist", callUuid);
                return null;
            }

            callState = updatedCallDialog.getState();
            carrier = updatedCallDialog.getCarrier();
            queriesLeft--;
        }

        // A max retry of zero or less skips the loop, so an unanswered dialog falls straight
        // through to this null.
        if (callState == 0) {
            logger.warn("waitForAnswerAndGetXCarrier - Uuid {} not answered after {}ms", callUuid, maxRetry * queryInterval);
            return null;
        }

        logger.info("waitForAnswerAndGetXCarrier - Uuid {} is in answered state with carrier {}", callUuid, carrier);
        return carrier;
    }

    /**
     * Only data center type 1 allows refer transfer; any other configured value rejects it.
     */
    private static boolean isDataCenterSupported() {
        return ConfManager.instance().getDataCenterType() == 1;
    }
    
    private static boolean validateDialogs(StateDialog callDialog, StateDialog toCallDialog) {
        if (callDialog == null || StringUtils.isBlank(callDialog.getUuid())) {
            logger.warn("callDialog UUID is null/blank");
            return false;
        }
        if (toCallDialog == null || StringUtils.isBlank(toCallDialog.getUuid())) {
            logger.warn("toCallDialog UUID is null/blank");
            return false;
        }
        return true;
    }
    
    /**
     * A leg counts as an agent when its SIP to-user is a station in ConfigStationTable.
     */
    private static boolean isAgentInvolved(StateDialog callDialog, StateDialog toCallDialog) {
        ConfigStationTable stationTable = ConfigStationTable.instance();
        return stationTable.isStation(callDialog.getSipToUser()) ||
                stationTable.isStation(toCallDialog.getSipToUser());
    }
    
    /**
     * Matches by prefix only and tests both users. For example, "+15551234" hits "+1555" and
     * "5550100" hits "555".
     */
    private static boolean isLoopbackCall(String user, String toUser) {
        for (String prefix : INVALID_PREFIXES) {
            if (user.startsWith(prefix) || toUser.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Both carriers must be non-blank and exactly equal, compared case-sensitively; the uuids are
     * used only in the log messages.
     */
    private static boolean isCarrierValidAndMatching(String carrier, String toCarrier, String callUuid, String toCallUuid) {
        if (StringUtils.isBlank(carrier)) {
            logger.info("Carrier is null/blank for uuid {}", callUuid);
            return false;
        }
        if (StringUtils.isBlank(toCarrier)) {
            logger.info("Carrier is null/blank for uuid {}", toCallUuid);
            return false;
        }
        if (!carrier.equals(toCarrier)) {
            logger.info("Carrier mismatch: {} vs {}", carrier, toCarrier);
            return false;
        }
        return true;
    }
    
    /**
     * Only the toCall leg is checked. The query goes to the server at that leg's IPv4 and asks
     * whether the channel is in "bridge" status.
     */
    private static boolean isChannelBridged(StateDialog toCallDialog, FSManager fsManager) {
        return fsManager.checkChannelStatus(toCallDialog.getUuid(),
                "bridge", null, toCallDialog.getIpv4(), true);
    }
    
    /**
     * Picks the leg to refer: the call leg if its direction is 0, otherwise the toCall leg if its
     * direction is 0. If neither leg has direction 0, nothing is sent. The chosen leg's IPv4
     * addresses the server that receives both commands.
     */
    private static boolean executeReferTransfer(StateDialog callDialog, StateDialog toCallDialog, FSManager fsManager) {
        String referUuid;
        String referCallIpv4;
        
        if (callDialog.getDirection() == 0) {
            referUuid = callDialog.getUuid();
            referCallIpv4 = callDialog.getIpv4();
        } else if (toCallDialog.getDirection() == 0) {
            referUuid = toCallDialog.getUuid();
            referCallIpv4 = toCallDialog.getIpv4();
        } else {
            logger.info("Refer transfer not supported: no outbound legs");
            return false;
        }
        
        if (StringUtils.isBlank(referCallIpv4)) {
            logger.info("Refer transfer not supported: IPv4 is null/blank for uuid {}", referUuid);
            return false;
        }
        
        // Sets fvs_refer_phase1_enabled on the chosen channel before the refer. This command's
        // reply is not checked, so only the referTransfer outcome decides the return value.
        String command = String.format("uuid_setvar_multi %s fvs_refer_phase1_enabled=true", referUuid);
        fsManager.runFSThread(command, referCallIpv4, null, false);
        
        if (!fsManager.referTransfer(referUuid, referCallIpv4)) {
            logger.warn("Refer transfer failed for uuid {}", referUuid);
            return false;
        }
        
        return true;
    }
}
