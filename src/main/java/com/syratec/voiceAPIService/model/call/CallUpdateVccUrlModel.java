/*
 * Sets the vcc_url channel variable on a live call. It checks the callid, loads the call's dialog
 * row, validates the "vccUrl" request entry and sends a uuid_setvar command to the FS host stored
 * in that row. The FS reply decides between a 500 and a 200 response.
 */
package com.syratec.voiceAPIService.model.call;

import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class is marked Serializable with a fixed serialVersionUID. The FSManager and logger fields
 * carry no transient marker.
 */
public class CallUpdateVccUrlModel implements Serializable
{
  private static final long serialVersionUID = 1L;
  private String callId;
  private String eventId;
  static Logger log = LoggerFactory.getLogger(CallUpdateVccUrlModel.class);
  FSManager fsm = new FSManager();

  public CallUpdateVccUrlModel(String callId, String eventId)
  {
    this.callId  = callId;
    this.eventId = eventId;
  }

  public void setCallId(String callId)
  {
    this.callId  = callId;
  }
  public String getCallId()
  {
    return this.callId;
  }
  public void setEventId(String eventId)
  {
    this.eventId  = eventId;
  }
  public String getEventId()
  {
    return this.eventId;
  }

  /**
   * data must carry "vccUrl"; eventId is kept but never read in this method.
   */
  public ViewInterface getView(Map<String, String> data)
    throws Exception
  {
    if (callId == null)
    {
      FEManager.instance().throwExceptionModel(Level.WARN, 404,
        "CallUpdateVccUrlCanNotFindCallId",
        "Cannot find the call id in CallUpdateVccUrl api");
    }
    // The dialog lookup runs before the vccUrl checks. An unknown callid therefore returns 500
    // even when vccUrl is also missing.
    StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callId);

		// StringUtils.isEmpty covers both a null and an empty uuid.
		if(null==callDialog || StringUtils.isEmpty(callDialog.getUuid()))
    {
      return new ResponseView(500, "Error getting the uuid for the callid", callId);
    }

    if (data.get("vccUrl") == null || data.get("vccUrl").isEmpty())
    {
    	log.warn("Cannot find vccUrl in CallUpdateVccUrl");
      FEManager.instance().throwExceptionModel(Level.WARN, 404,
        "CallUpdateVccUrlModelCanNotFindVccUrl",
        "Cannot find vccUrl in call CallUpdateVccUrl");
    }
    // The URL becomes the variable's value token in the command. Whitespace would break it into
    // separate arguments, so it is rejected with 400.
    if (StringUtils.containsWhitespace(data.get("vccUrl")))
    {
      log.warn("Invalid vccUrl in CallUpdateVccUrl");
      FEManager.instance().throwExceptionModel(Level.WARN, 400,
        "CallUpdateVccUrlModelInvalidVccUrl",
        "Invalid vccUrl in call CallUpdateVccUrl");
    }
    
		String uuid = callDialog.getUuid();
	    // The level check skips building the concatenated message when debug is off.
	    if (log.isDebugEnabled()) log.debug("CallUpdateVccUrl getView() DB  replied with uuid:" + uuid);

	    String cmd = "uuid_setvar " + uuid + " vcc_url " + data.get("vccUrl");
		String ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
	    // Only a non-blank reply with "-ERR" is a failure; an empty reply still returns 200.
	    if(StringUtils.isNotBlank(ret) && ret.contains("-ERR")) {
	    	return new ResponseView(500, "UpdateVCCUrl request failed", "Error response from FS");
	    }
	    log.debug("CallUpdateVccUrl returning 200OK");

    return new ResponseView(200, "Sent ESL request", "ESL request sent");
  }
}
