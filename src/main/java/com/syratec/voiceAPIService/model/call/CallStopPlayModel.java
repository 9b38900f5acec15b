/*
 * Stops playback on a call. A file name is required in the request body. When it names a path
 * under /user/recording, it is rewritten in the request map from the local storage prefix to the
 * remote one. The call's channel is then found through the dialog table and interrupted with
 * uuid_break all, adding the waitForPlayStart option when configured.
 */
package com.syratec.voiceAPIService.model.call;

import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.ConfManager;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallStopPlayModel {

    private String callid = null;
    private String eventId = null;
    private FSManager fsm = new FSManager();
    static Logger log = LoggerFactory.getLogger(CallStopPlayModel.class);

    public CallStopPlayModel() {
    }

    public CallStopPlayModel(String callid, String eventId) {
        this.callid = callid;
        this.eventId = eventId;        
    }

    public void setCallid(String callid) {
        this.callid = callid;
    }

    public String getCallid() {
        return callid;
    }
    
    public void setEventId(String eventId) {
    	this.eventId = eventId;
    }
    
    public String getEventId() {
    	return this.eventId;
    }

    /**
     * data is changed in place, so the caller's map holds the rewritten file value after this
     * returns.
     */
    public ViewInterface getView(Map<String, String> data) throws Exception {

        String cmd = null;
        if (callid == null) {
            log.warn("insufficient params");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStopPlayModelCanNotFindCallId", "Cannot find the call id in call stop play api");
        }
        
    	// An empty file name is refused the same way as a missing one, with a 404.
    	if (data.get("file") == null || data.get("file").isEmpty()) {
            log.warn("insufficient params");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStopPlayModelCanNotFindFile", "Cannot find the file in call stop play api");
        }
        
        log.info("FILENAME:"+data.get("file"));
		
    	// map recording paths from the local NAS prefix to the remote one
    	if( data.get("file").contains("/user/recording") ){
    		// Example with local prefix /mnt/local and remote prefix /mnt/remote:
    		// /mnt/local/user/recording/a.wav becomes /mnt/remote/user/recording/a.wav. With an
    		// empty local prefix, the remote prefix and a '/' are put in front instead, so with
    		// remote prefix /nas, /user/recording/a.wav becomes /nas//user/recording/a.wav.
    		String lprefix = ConfManager.instance().getNasLocalPrefix();
    		String rprefix = ConfManager.instance().getNasRemotePrefix();
    		String fname = "";
    		// replaceFirst reads the local prefix as a regular expression and replaces only its
    		// first match, which need not be at the start of the path.
    		if( lprefix.isEmpty() )
    			fname = rprefix +"/"+data.get("file");
    		else
    			fname = data.get("file").replaceFirst(lprefix, rprefix);
    		data.put("file", fname);
        	log.info("Changed FILENAME:"+data.get("file"));    		
    	}
    	
        StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);

        // Only a null uuid is refused here; an empty uuid still leads to a break command.
        if (callDialog != null && callDialog.getUuid() != null) {

            String uuid = callDialog.getUuid();

            log.debug("CallStopPlayModel getView() DB  replied with uuid:" + uuid);
            if( ConfManager.instance().isFsWaitForPlayStart() )
            	cmd = "uuid_break " + uuid + " all waitForPlayStart";
            else
            	cmd = "uuid_break " + uuid + " all";
            log.debug("CallStopPlayModel ESL request: [" + cmd + "] ");
            String ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);            
            
            // isNotBlank keeps a null reply from reaching the contains check, so a null reply is
            // answered with 200.
            if (StringUtils.isNotBlank(ret) && ret.contains("-ERR")) {            	
            	return new ResponseView(500, "StopPlay request failed", "Error response from FS");            	
            }
            
            return new ResponseView(200, "Sent ESL request", "ESL request sent");
        } 
        else {
            return new ResponseView(500, "Error getting the uuid for the callid", callid);
        }
    }
}
