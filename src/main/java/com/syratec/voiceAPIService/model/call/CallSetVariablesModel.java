/*
 * Forwards the request map's "cmd" value to the media server that hosts the call. The dialog row
 * found by call id supplies only the ipv4 target address; the uuid is checked for presence but is
 * not inserted into the command.
 */
package com.syratec.voiceAPIService.model.call;

import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ExceptionView;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Model class for set variables API 
 */
public class CallSetVariablesModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private String callId;
	FSManager fsm = new FSManager();
	static Logger log = LoggerFactory.getLogger(CallSetVariablesModel.class);
	public CallSetVariablesModel() {
		
	}


	public CallSetVariablesModel(String callId) {
		this.callId = callId;
	}

	public void setCallId(String callId) { this.callId = callId;}

	public String getCallId(){ return callId;}

	public ViewInterface getView(Map<String, String> data) throws ExceptionView{

		// A null call id is reported through FEManager.throwExceptionModel with 404.
		if(null == callId){
			FEManager.instance().throwExceptionModel(Level.WARN,404,
					"CallSetVariablesModelCanNotFindCallId","Cannot find the call id in call set variables api");
		}

		StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callId);
		// StringUtils.isEmpty treats both a null and an empty uuid as missing.
		if(null == callDialog || StringUtils.isEmpty(callDialog.getUuid())){
			return new ResponseView(500,"Error getting the uuid for the callid", callId);
		}

		// The command text is sent exactly as given. A missing "cmd" key passes null on to
		// runFSThread.
		String ret = fsm.runFSThread(data.get("cmd"),callDialog.getIpv4(), null, false);

		// Only a reply containing "-ERR" fails. A blank reply leads to the 200 response.
		if (StringUtils.isNotBlank(ret) && ret.contains("-ERR"))
			return new ResponseView(500, "CallSetVariables request failed",
					"Error response from FS");
		log.debug("CallSetVariablesModel returning 200OK");
		return new ResponseView(200,"Sent set variables request", "ESL request sent");
	}
}
