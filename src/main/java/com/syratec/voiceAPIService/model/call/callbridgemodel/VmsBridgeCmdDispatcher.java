/*
 * Sends one bridge-related command for a call to the server at the given IPv4. When the record
 * uuid, file path and multi-variable are all non-empty and the target uuid matches the record uuid
 * ignoring case, it sends two lines: a uuid_setvar_multi for the record call, then the command
 * with a pre-bridge record_session appended. Otherwise it sends the command alone.
 */
package com.syratec.voiceAPIService.model.call.callbridgemodel;

import com.syratec.voiceAPIService.manager.FSManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * this class is responsible for dispatching the bridge commands for two calls. As part of this
 * class, special case has been handled for calls where a "record_session" command is dispatched
 * before the bridge.
 */
public class VmsBridgeCmdDispatcher {

  private String recordCallUuid;
  private String recordFilePath;
  private String recordMultiVariable;
  private String recordRecMax;
  private FSManager fsm;

  /**
   * With this constructor the record fields stay null, so exec always takes the single-command
   * path.
   */
  public VmsBridgeCmdDispatcher(FSManager fsm) {
    this.fsm = fsm;
  }

  public VmsBridgeCmdDispatcher(
      String recordCallUuid,
      String recordFilePath,
      String recordMultiVariable,
      String recordRecMax,
      FSManager fsm) {
    this.recordCallUuid = recordCallUuid;
    this.recordFilePath = recordFilePath;
    this.recordMultiVariable = recordMultiVariable;
    this.recordRecMax = recordRecMax;
    this.fsm = fsm;
  }

  private List<String> buildCommandLines(String cmd) {
    List<String> commandLines = new ArrayList<>();
    commandLines.add("uuid_setvar_multi " + recordCallUuid + " " + recordMultiVariable);

    // Example: cmd "X", path "/r/a.wav" and rec max "+60" give
    // "X;execute_on_pre_bridge='record_session::/r/a.wav+60'", with rec max appended directly
    // after the path.
    commandLines.add(
        cmd + ";execute_on_pre_bridge='record_session::" + recordFilePath + recordRecMax + "'");
    return commandLines;
  }

  private boolean isValidBridgeAndRecordCmd() {
    return StringUtils.isNotEmpty(recordCallUuid)
        && StringUtils.isNotEmpty(recordFilePath)
        && StringUtils.isNotEmpty(recordMultiVariable);
  }

  public void exec(String cmd, String callUuid, String callIpv4) {
    // callUuid must be non-null, since equalsIgnoreCase is called on it.
    if (isValidBridgeAndRecordCmd() && callUuid.equalsIgnoreCase(recordCallUuid)) {
      fsm.runFSThreadMultiLine(buildCommandLines(cmd), callIpv4, null);
    } else {
      fsm.runFSThread(cmd, callIpv4, null, false);
    }
  }
}
