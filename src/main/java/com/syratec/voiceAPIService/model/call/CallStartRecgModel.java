/*
 * Starts speech recognition on a live call. The request body is first checked for shape, then the
 * call id is resolved to a media-server channel through the dialog state table. FSManager builds
 * an ASR dialplan from the event id, headers and recognition params, and that dialplan is pushed
 * onto the channel with an inline uuid_transfer sent over XML-RPC to the server address stored in
 * the dialog row.
 */
package com.syratec.voiceAPIService.model.call;

import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.validation.ASRValidation;
import com.syratec.voiceAPIService.view.ExceptionView;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallStartRecgModel {

	private String callid = null;
    private String eventId = null;
    FSManager fsm = new FSManager();
    static Logger log = LoggerFactory.getLogger(CallStartRecgModel.class);

    public CallStartRecgModel(String callid, String eventId) {
        this.callid = callid;
        this.eventId = eventId;
    }

    /**
     * Both body fields are optional at this point. A missing headers or recgParams passes these
     * shape checks, and only a present value of the wrong type is refused with a 404 through
     * FEManager. Whether a null recgParams is acceptable is left to ASRValidation.
     */
    public ViewInterface getView(Map<String, Object> data) throws ExceptionView {
        if (data.get("headers") != null && !(data.get("headers") instanceof Map)) { 
            log.warn("can't parse headers");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStartRecgModelCanNotParseHeaders", "Cannot parse headers in call startRecg api");                   
        }
        if (data.get("recgParams") != null && !(data.get("recgParams") instanceof List)) { 
        	log.warn("can't parse recgParams");
        	FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStartRecgModelCanNotParseParams", "Cannot parse recgParams in call startRecg api");               
        }
        
        // Generics are erased, so these casts check nothing beyond the instanceof tests above, and
        // the String element types are not checked here.
        @SuppressWarnings("unchecked")
		Map<String, String> headers = (Map<String, String>) data.get("headers");
        @SuppressWarnings("unchecked")
		List<Map<String, String>> recgParams = (List<Map<String, String>>) data.get("recgParams");
        
        if (callid == null) {
            log.warn("insufficient params");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStartRecgModelCanNotFindCallId", "Cannot find the call id in call startRecg api");
        }
        
        if (!ASRValidation.validateRecgParams(recgParams)) {
            log.warn("insufficient params");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStartRecgModelCanNotFindParams", "Insufficient params in call startRecg api");
        }
               
        // A row with a null or empty uuid is treated like a missing row, and both end in the 500
        // response below.
        StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);

        if (callDialog != null && !StringUtils.isEmpty(callDialog.getUuid())) {
            String uuid = callDialog.getUuid();
            log.debug("CallStartRecgModel getView() DB replied with uuid:" + uuid);
            // The dialplan text is passed through encodeAppArg before it is embedded in the
            // uuid_transfer command. The trailing inline argument makes FreeSWITCH run the given
            // applications directly instead of looking up an extension.
            String dialplan = fsm.makeASRDialplan(eventId, headers, recgParams);
            String cmd = String.format("uuid_transfer %s %s inline", uuid, fsm.encodeAppArg(dialplan));
            fsm.sendXmlRpc(cmd, callDialog.getIpv4());
            // The 200 only means the command was handed to sendXmlRpc. No reply from the media
            // server is inspected here, unlike the stop models that look for -ERR.
            return new ResponseView(200, "Sent ESL request", "ESL request sent");
        } else {
            return new ResponseView(500, "Error getting the uuid for the callid", callid);
        }
    }
}
