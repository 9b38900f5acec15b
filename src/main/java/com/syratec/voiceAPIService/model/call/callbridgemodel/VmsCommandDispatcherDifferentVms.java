/*
 * Bridges two call legs that sit on different media servers, using either an invite-with-replaces
 * path or an originate path. sendCommandToVms first clears the jitter-buffer value when the leg's
 * feature is off and logs both servers. It tries the IWR path when regions, answer states, dialog
 * tags, station status and the feature flag all allow it, and a null from that path falls back to
 * the originate path. Both paths send a pre-bridge command through VmsBridgeCmdDispatcher, then
 * uuid_bridge on the call leg's server, and on success store the bridge uuid in StateDialogTable.
 * The inherited cmd field is overwritten at each of these steps.
 */
package com.syratec.voiceAPIService.model.call.callbridgemodel;

import com.syratec.voiceAPIService.common.Retry;
import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigFarm;
import com.syratec.voiceAPIService.db.tables.ConfigFarmTable;
import com.syratec.voiceAPIService.db.tables.ConfigStationTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.ConfManager;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ResponseView;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class is responsible for sending the CallBridge command to a particular VMS where the legs
 * involved in call bridge reside on different VMs.
 */
public class VmsCommandDispatcherDifferentVms extends AbstractVmsCommandDispatcher {
  private static final Logger logger =
          LoggerFactory.getLogger(VmsCommandDispatcherDifferentVms.class);

  /**
   * Default jitter buffer setting passed to the originate command. setJitterBufMsec replaces it
   * with the empty "jitterbuffer_msec=" when the leg's feature is not enabled.
   */
  private String jitterBufMsec = "jitterbuffer_msec=120:200:20";

  /**
   * Features handed to buildOriginateChannelCommand as masked on the originate path.
   */
  private final List<String> maskedFeatures =
          Arrays.asList("FLUSH_CONFERENCE_JB_ON_DTX");
  private final String jitterBufferFeature;

  public VmsCommandDispatcherDifferentVms(VmsBridgeCmdDispatcher vmsBridgeCmdDispatcher, StateDialog callDialog, StateDialog toCallDialog, ConfigDomain domain, String eventId, String backendApi, FSManager fsManager) {
    super(vmsBridgeCmdDispatcher, callDialog, toCallDialog, domain, eventId, backendApi, fsManager);
    // A leg whose to-user is a station checks JB_FOR_AGENT and any other leg checks JB_FOR_CALL.
    // The choice is fixed at construction.
    jitterBufferFeature = (ConfigStationTable.instance().isStation(callDialog.getSipToUser())) ? "JB_FOR_AGENT" : "JB_FOR_CALL";
  }

  @Override
  public ResponseView sendCommandToVms() {
    setJitterBufMsec();
    logCallInfo();

    // Any non-null result from the IWR path, whether 200 or 500, is final. Only null, which means
    // the IWR originate failed, falls through to the plain originate.
    if (isIwrFeatureInUse()) {
      ResponseView result = sendCmdWithIwrEnabled();
      if (result != null) return result;
    }
    return sendCmdWithoutIwrFeature();
  }

  /**
   * It can only narrow the value, so calling it more than once changes nothing further.
   */
  void setJitterBufMsec() {
    if (!enabledFeatures.contains(jitterBufferFeature)) {
      this.jitterBufMsec = "jitterbuffer_msec=";
    }
  }

  private boolean isIwrFeatureInUse() {
    String callRegion = callDialog.getRegion();
    int callState = callDialog.getState();
    String toCallRegion = toCallDialog.getRegion();
    int toCallState = toCallDialog.getState();
    String toUser = toCallDialog.getSipToUser();
    boolean isToUserStation = ConfigStationTable.instance().isStation(toUser);
    String contactHost = toCallDialog.getContactHost();

    // Every condition must hold. Both regions must match each other and this service's configured
    // region, and both legs need a non-zero state. The toCall to-user must not be a station, and
    // its contact host and both dialog tags must be non-blank. Finally, the feature must be on for
    // the call's domain.
    boolean isIwrApplicable = (toCallRegion.contentEquals(callRegion)
            && toCallRegion.contentEquals(ConfManager.instance().getRegion())
            && toCallState != 0
            && callState != 0 && !isToUserStation
            && StringUtils.isNotBlank(contactHost)
            && StringUtils.isNotBlank(toCallDialog.getFromTag())
            && StringUtils.isNotBlank(toCallDialog.getToTag())
            && isIwrFeatureEnabled(callDialog.getDomainUid()));

    logger.info("IWR feature for domain {} is {}", domain.getDomainUid(), isIwrApplicable ? "enabled" : "disabled");
    return isIwrApplicable;
  }

  /**
   * A blank domain uid disables IWR regardless of the feature list; otherwise only the presence of
   * INVITE_WITH_REPLACES in enabledFeatures counts.
   */
  private boolean isIwrFeatureEnabled(String domainUid) {
    boolean featureEnabled = false;

    if (StringUtils.isNotBlank(domainUid)) {
      featureEnabled = (enabledFeatures.contains("INVITE_WITH_REPLACES"));
    } else {
      logger.info("DomainUid is NULL, featureEnabled is set to false");
    }
    logger.info(
        "Feature :{} for domain {} is {}",
        "INVITE_WITH_REPLACES",
        domainUid,
        featureEnabled ? "enabled" : "disabled");
    return featureEnabled;
  }

  private ResponseView sendCmdWithIwrEnabled() {
    String bridgeUuid = callUuid;
    String xferUuid = toCallUuid;
    // The same api value is used to restore the backend API if the IWR originate fails.
    String api = (toCallDialog.getDirection() == 0)
                      ? "dial"
                      : "inboundCall";
    String toCallEventId = toCallDialog.getEventId();
    String callId = callDialog.getCallId();
    String toCallId = toCallDialog.getCallId();
    ConfigFarm farm = ConfigFarmTable.instance().getByDomainUid(toCallDialog.getDomainUid());

    FEManager feManager = FEManager.instance();
    // The DTMF sequence is read before setBackendApi marks the toCall leg as "fs_xfer", and both
    // calls address the toCall leg's server.
    String dtmfSeq = feManager.getDtmfSeq(xferUuid, toCallIpv4);
    feManager.setBackendApi(xferUuid, "fs_xfer", toCallIpv4);
    String originateStr = feManager.buildIWRCommand(toCallDialog, api, farm, enabledFeatures, dtmfSeq, toCallEventId, false);
    // Runs on the call leg's server with Retry.NO_RETRY, so a failed attempt falls back at once
    // instead of being retried.
    String response = fsm.runFSThread(
        originateStr, callIpv4, null, false, Retry.NO_RETRY);

    if (!StringUtils.isBlank(response) && !response.contains("-ERR")) {
      // Sent to callIpv4 for the toCall uuid, the same server that then receives uuid_bridge.
      cmd = JbDuringBridgeUtil.generateCmdWithJbDuringBridge(xferUuid,
              null,
              JbDuringBridgeUtil.isJbDuringBridge(enabledToCallFeatures));
      vmsBridgeCmdDispatcher.exec(cmd, xferUuid, callIpv4);
      cmd = String.format("uuid_bridge %s %s", bridgeUuid, xferUuid);
      response = fsm.runFSThread(cmd, callIpv4, null, false);
      // Only an explicit -ERR counts as failure, so a blank reply here is treated as success.
      if (StringUtils.isNotBlank(response) && response.contains("-ERR")) {
        return new ResponseView(
            500, "CallBridge request failed", "Error response from FS");
      }

      StateDialogTable stateDialogTable = StateDialogTable.getInstance();
      // The uuids are linked before the refer attempt. That attempt runs on every successful
      // bridge and does not change the 200 reply.
      stateDialogTable.updateBridgeUuid(bridgeUuid, xferUuid);

      if (ValidateAndReferTransferUtil.validateAndReferTransfer(callDialog, toCallDialog, enabledFeatures, fsm)) {
        logger.info("Refer Transfer successful between Call-Ids {} and {}", callId, toCallId);
      }

      logger.debug("CallBridgeModel returning 200OK");
      return new ResponseView(200, "Sent Originate request", "ESL request sent");
    }
    logger.warn("IWR failed: {} for Call-Ids {} and {}", response, callId, toCallId);
    // In case of failure restore the values changed to build IWR command
    feManager.setBackendApi(xferUuid, api, toCallIpv4);
    // Null tells sendCommandToVms to fall back to the originate path.
    return null;
  }

  private ResponseView sendCmdWithoutIwrFeature() {
    FEManager feManager = FEManager.instance();
    String originateStr = feManager.buildOriginateChannelCommand(
        callDialog,
        toCallDialog,
        backendApi,
        eventId,
        jitterBufMsec,
        JbDuringBridgeUtil.isJbDuringBridge(enabledToCallFeatures, toCallDialog),
        enabledFeatures,
            maskedFeatures);
    // The originate reply must carry the new channel's uuid, which becomes the second side of the
    // bridge.
    String response = fsm.send(originateStr, callIpv4);
    String newUuid = extractUuidFromResponse(response);
    if (StringUtils.isBlank(newUuid)) {
      logger.warn("Failed to extract UUID from response: {}", response);
      return new ResponseView(
          500, "CallBridge request failed", "Incorrect response from FS");
    }
    // On this path jitter buffer during bridge is always off, and the command goes to the toCall
    // leg's server rather than callIpv4.
    cmd = JbDuringBridgeUtil.generateCmdWithJbDuringBridge(toCallUuid, null, false);
    vmsBridgeCmdDispatcher.exec(cmd, toCallUuid, toCallIpv4);
    cmd = String.format("uuid_bridge %s %s", callUuid, newUuid.trim());
    response = fsm.runFSThread(cmd, callIpv4, null, false);
    if (StringUtils.isNotBlank(response) && response.contains("-ERR")) {
      return new ResponseView(
          500, "CallBridge request failed", "Error response from FS");
    }

    // Data center type 0 also updates the dialog in the pop, passing the new uuid as both
    // arguments.
    if (ConfManager.instance().getDataCenterType() == 0) {
      updateStateDialogInPop(newUuid, newUuid);
    }
    StateDialogTable stateDialogTable = StateDialogTable.getInstance();
    stateDialogTable.updateBridgeUuid(callUuid, newUuid);
    // The call leg's bridge uuid and HA uuid both point at the new channel.
    stateDialogTable.updateHaUuid(callUuid, newUuid);
    // The configured post-bridge delay runs before replying; an interrupt ends the wait early but
    // the reply is still 200.
    waitForBridgeCreation();

    logger.debug("CallBridgeModel returning 200OK");
    return new ResponseView(200, "Sent Originate request", "ESL request sent");
  }

  /**
   * Takes the second space-separated token of a reply containing "OK" and strips CR and LF from
   * it. For example, "+OK abc\r\n" yields "abc", while a reply with no space or no "OK" yields
   * null.
   */
  private String extractUuidFromResponse(String response) {
    if (!StringUtils.isBlank(response) && response.contains("OK")) {
      String[] tokens = response.split(" ");
      return tokens.length > 1 ? tokens[1].replace("\n", "").replace("\r", "") : null;
    }
    return null;
  }

  private void waitForBridgeCreation() {
    try {
      ConfManager confManager = ConfManager.instance();
      long delay = confManager.getPostBridgeDelay();
      logger.info("Waiting for {}ms for bridge creation", delay);
      Thread.sleep(delay);
    } catch (InterruptedException e) {
      logger.error("Error during bridge creation wait: {}", e.getMessage());
      Thread.currentThread().interrupt();
    }
  }

  private void logCallInfo() {
    logger.info("Call FS: {}, toCall FS: {}", callIpv4, toCallIpv4);
    logger.info("Call Region: {}, toCall Region: {}", callDialog.getRegion(), toCallDialog.getRegion());
  }

}
