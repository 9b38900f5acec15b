/*
 * Stops music on hold for a call. The call id is mapped to a dialog row. In a data center of type
 * 1, a call in another region is resolved to its config domain, and for domains of type 1 the
 * request is passed on through forwardRequestToPop as a PUT. Otherwise the channel is marked with
 * moh_status=stopMoh and the current event id, its playback is broken with uuid_break, and its
 * channel status is checked. An -ERR in the break reply turns into a 500.
 */
package com.syratec.voiceAPIService.model.call;

import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigDomainTable;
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
import org.springframework.http.HttpMethod;

public class CallStopMOHModel {

    private String callid = null;
    private String eventId = null;
    FSManager fsm = new FSManager();
    static Logger log = LoggerFactory.getLogger(CallStopMOHModel.class);

    public CallStopMOHModel() {
    }

    public CallStopMOHModel(String callid, String eventId) {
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
     * data is not read locally; it is only passed on when the request is forwarded to another
     * region.
     */
    public ViewInterface getView(Map<String, String> data) throws Exception {
        if (callid == null) {
            log.warn("insufficient params");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStopMOHModellCanNotFindCallId", "Cannot find the call id in call stop MOH  api");
        }
        // A null event id passes, since containsAny returns false for null. Semicolons are refused
        // because the setvar command below uses ';' to separate moh_status from current_eventid.
        if (StringUtils.containsAny(eventId, ";\r\n")) {
            log.warn("invalid event id");
            FEManager.instance().throwExceptionModel(Level.WARN, 400, "CallStopMOHModelInvalidEventId", "Invalid event id in call stop MOH api");
        }
        StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
       
        if (callDialog != null && callDialog.getUuid() != null && !callDialog.getUuid().isEmpty()) {
        	// Forwarding is considered only when both conditions hold; in every other case the
        	// call is handled on the local media server below.
        	if( ConfManager.instance().getDataCenterType() == 1 && FEManager.instance().isOutsideRequest( callDialog.getRegion() ) ) {
        		// Lookups fall through in order: domain uid, then station user, station number and
        		// number. The last three are keyed by sipToUser and each is tried only while no
        		// domain has been found. A sipToUser that is null, empty or exactly "0" skips all
        		// three fallbacks, so the domain then rests on the domain uid alone.
        		ConfigDomain domain = ConfigDomainTable.instance().get( callDialog.getDomainUid() );
        		if( domain == null && callDialog.getSipToUser() != null && !callDialog.getSipToUser().isEmpty() && !callDialog.getSipToUser().contentEquals( "0" )) {
        			domain = ConfigDomainTable.instance().getByStationUser( callDialog.getSipToUser() );
        		}
        		if( domain == null && callDialog.getSipToUser() != null && !callDialog.getSipToUser().isEmpty() && !callDialog.getSipToUser().contentEquals( "0" )) {
        			domain = ConfigDomainTable.instance().getByStationNumber( callDialog.getSipToUser() );
        		}
        		if( domain == null && callDialog.getSipToUser() != null && !callDialog.getSipToUser().isEmpty() && !callDialog.getSipToUser().contentEquals( "0" )) {
        			domain = ConfigDomainTable.instance().getByNumber( callDialog.getSipToUser() );
        		}	
	        	// Without a domain the request ends with a 500 rather than being run locally.
	        	if (domain == null ) {
	    			log.warn("CallStopMOHModel Error getting domain for the callId:" + callDialog.getCallId());
	    			return new ResponseView(500, "CallStopMOHModel error getting the domain for the callid", callid );    			
	    		}
	        	// Domains of any other type fall out of this block and are handled locally, even
	        	// though the call is in another region.
	        	if( domain.getType() == 1  ) {
	        		return FEManager.instance().forwardRequestToPop(HttpMethod.PUT, domain.getDomainId(), callDialog.getRegion(), callid, data);
	        	}
        	}
        	String uuid = callDialog.getUuid();

        	if (log.isDebugEnabled()) 
        		log.debug("CallStopMOHModel getView() DB  replied with uuid:" + uuid);
        	
        	// Both variables go in one uuid_setvar_multi call, separated by ';'. Its reply is not
        	// checked.
        	String setVarsCmd = "uuid_setvar_multi " + uuid + " moh_status=stopMoh;current_eventid=" + this.eventId;
        	fsm.runFSThread(setVarsCmd, callDialog.getIpv4(), null, false);        	
        	
            String cmd = null;
            // The waitForPlayStart argument is added only when the configuration asks for it.
            // Otherwise a plain uuid_break all stops the current playback and flushes what is
            // queued.
            if( ConfManager.instance().isFsWaitForPlayStart() )
                cmd = "uuid_break " + uuid + " all waitForPlayStart";
            else
            	cmd = "uuid_break " + uuid + " all";
            String ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false); 
            // this doesn't change ret
            fsm.checkChannelStatus( uuid, "break", cmd, callDialog.getIpv4(), false);
            // Only the break reply decides the status. isNotBlank keeps a null reply out of the
            // contains check.
            if (StringUtils.isNotBlank(ret) && ret.contains("-ERR")) {            	
            	return new ResponseView(500, "StopMOH request failed", "Error response from FS");            	
            }
            
            return new ResponseView(200, "CallStopMOHModel Sent ESL request", "ESL request sent");
        } 
        else {
            return new ResponseView(500, "CallStopMOHModel Error getting the uuid for the callid", callid);
        }
    }
}
