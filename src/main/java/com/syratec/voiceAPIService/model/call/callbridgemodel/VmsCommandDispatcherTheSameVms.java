/*
 * Bridges two legs that share one media server directly with uuid_bridge, without creating a new
 * channel. It sends the toCall leg's pre-bridge command through VmsBridgeCmdDispatcher and then
 * bridges. On success it stores the bridge uuid in StateDialogTable and attempts a refer transfer,
 * whose outcome does not change the 200 reply. Only a reply containing -ERR yields 500.
 */
package com.syratec.voiceAPIService.model.call.callbridgemodel;

import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.ConfManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ResponseView;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class is responsible for sending the CallBridge command to a particular VMS where the legs
 * involved in call bridge reside on same VMs.
 */
public class VmsCommandDispatcherTheSameVms extends AbstractVmsCommandDispatcher {
  private static final Logger logger = LoggerFactory.getLogger(VmsCommandDispatcherTheSameVms.class);

  public VmsCommandDispatcherTheSameVms(VmsBridgeCmdDispatcher vmsBridgeCmdDispatcher, StateDialog callDialog, StateDialog toCallDialog, ConfigDomain domain, String eventId, String backendApi, FSManager fsManager) {
    super(vmsBridgeCmdDispatcher, callDialog, toCallDialog, domain, eventId, backendApi, fsManager);
  }

  @Override
  public ResponseView sendCommandToVms() {
    String callId = callDialog.getCallId();
    String toCallId = toCallDialog.getCallId();
    // Jitter buffer during bridge follows the toCall leg's features. Both the pre-bridge command
    // and uuid_bridge go to callIpv4, which serves both legs here.
    boolean jbDuringBridge = JbDuringBridgeUtil.isJbDuringBridge(enabledToCallFeatures, toCallDialog);
    cmd = JbDuringBridgeUtil.generateCmdWithJbDuringBridge(toCallUuid, null, jbDuringBridge);
    vmsBridgeCmdDispatcher.exec(cmd, toCallUuid, callIpv4);
    cmd = String.format("uuid_bridge %s %s", callUuid, toCallUuid);
    String response = fsm.runFSThread(cmd, callIpv4, null, false);

    if (StringUtils.isNotBlank(response) && response.contains("-ERR")) {
      logger.error("Bridge request failed for Call-Ids {} and {}: {}", callId, toCallId, response);
      return new ResponseView(500, "Bridge request failed", "Error response from FS");
    }

    ConfManager confManager = ConfManager.instance();
    if (confManager.getDataCenterType() == 0) {
      // For data center type 0 the dialog in the pop is updated with the toCall uuid and an empty
      // second value.
      updateStateDialogInPop(toCallUuid, "");
    }
    StateDialogTable stateDialogTable = StateDialogTable.getInstance();
    stateDialogTable.updateBridgeUuid(callUuid, toCallUuid);

    // Runs after the bridge uuid is stored, and may block while waiting for both legs to be
    // answered.
    if (ValidateAndReferTransferUtil.validateAndReferTransfer(callDialog, toCallDialog, enabledFeatures, fsm)) {
      logger.info("Refer Transfer successful between Call-Ids {} and {}", callId, toCallId);
    }

    logger.debug("CallBridgeModel returning 200OK uuid bridge");
    return new ResponseView(200, "Sent Originate request", "ESL request sent");
  }
}
