/*
 * Turns one StateDialog row into a read model of a call. The constructor copies plain fields. It
 * maps the numeric state and direction codes to words and looks up two related ids. The bridged
 * callid comes from the dialog table and the conference uid from the conference-member table.
 * After construction the object is plain getters and setters, with no setter for state or
 * direction.
 */
package com.syratec.voiceAPIService.model.call;

import com.syratec.voiceAPIService.db.tables.StateConferenceMemberTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;

public class GetCallModel
{
  private String bridgeCallId;
  private String callId;
  private String vccCallId;
  private String state;
  private String domainUid;
  private String direction;
  private String eventId;
  private String confId;
  private String recordInfo;

  /**
   * Builds the read model from a non-null StateDialog; both table lookups run here, so each
   * instance costs up to two lookups.
   */
  public GetCallModel(StateDialog call)
  {
    this.callId  = call.getCallId();
    this.vccCallId  = call.getVccCallId();
    // bridgeCallId stays null when the dialog has no bridge uuid.
    if (call.getBridgeUuid() != null && !call.getBridgeUuid().isEmpty()) {
      this.bridgeCallId = StateDialogTable.getInstance().getCallIdByUuid(call.getBridgeUuid());
    }
    // Only code 0 maps to "early"; any other value, e.g. 1 or 2, maps to "confirmed".
    this.state = (call.getState() == 0 ? "early" : "confirmed");
    // Code 0 maps to "outbound" and every other value to "inbound".
    this.direction = (call.getDirection() == 0 ? "outbound" : "inbound");
    this.domainUid = call.getDomainUid();
    this.eventId = call.getEventId();
    // The conference id is found by the call's uuid, not its callid, in the conference-member
    // table.
    this.confId = StateConferenceMemberTable.getInstance().getConfUidByUuid(call.getUuid());
    this.recordInfo = call.getVccRecordInfo();
  }

  public void setCallId(String callId)
  {
    this.callId = callId;
  }
  public String getCallId() {
    return this.callId;
  }

  public void setVccCallId(String vccCallId) {
    this.vccCallId = vccCallId;
  }
  public String getVccCallId() {
    return this.vccCallId;
  }

  public String getBridgeCallId()
  {
    return this.bridgeCallId;
  }
  public void setBridgeCallId(String bridgeCallId) { this.bridgeCallId = bridgeCallId; }

  public String getState() {
    return this.state;
  }

  public String getDomainUid() {
    return this.domainUid;
  }
  public void setDomainUid(String domainUid) { this.domainUid = domainUid; }

  public String getDirection() {
    return this.direction;
  }

  public void setEventId(String eventId) {
    this.eventId  = eventId;
  }

  public String getEventId() {
    return this.eventId;
  }

  public void setConfId(String confId) {
    this.confId  = confId;
  }
  public String getConfId() {
    return this.confId;
  }

  public void setRecordInfo(String recordInfo) {
    this.recordInfo = recordInfo;
  }
  public String getRecordInfo() {
    return this.recordInfo;
  }

}
