/*
 * Removes one member from a conference by resolving the member's dialog, its conference membership
 * row and the conference record, then sending a conference kick command to the conference's
 * server. getView returns a 500 view naming the identifier that could not be resolved at any step,
 * and 200 once the command is handed to FSManager.
 */
package com.syratec.voiceAPIService.model.conference;

import com.syratec.voiceAPIService.db.tables.StateConference;
import com.syratec.voiceAPIService.db.tables.StateConferenceMember;
import com.syratec.voiceAPIService.db.tables.StateConferenceMemberTable;
import com.syratec.voiceAPIService.db.tables.StateConferenceTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ExceptionView;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConferenceKickModel {
	private String confId;
	private String callid;
	private String eventId;
	FSManager fsm = new FSManager();
	
	static Logger log = LoggerFactory.getLogger(ConferenceKickModel.class);

	public ConferenceKickModel(String confId, String eventId,String callid)
	{
		this.callid = callid;
		this.confId = confId;
		this.eventId = eventId;
	}
	
	public void setCallid(String callid)
	{
		this.callid = callid;
	}
	public String getCallid()
	{
		return this.callid;
	}
	public void setConfId(String confId)
	{
		this.confId = confId;
	}
	
	public String getConfId()
	{	
		return this.confId;
	}
	public void setEventId(String eventId)
	{
		this.eventId = eventId;
	}
	
	public String getEventId()
	{	
		return eventId;
	}
	

	public ViewInterface getView() throws ExceptionView {
		String cmd = null;
		List<String> commandLines = new ArrayList<String>();

		// The incoming id may be either a call id or an HA uuid, so both lookups are tried before
		// giving up.
		StateDialog dialog = StateDialogTable.getInstance().getByCallId(callid);
		if(dialog == null)
		{
			// try by ha uuid
			dialog = StateDialogTable.getInstance().getByHaUuid(callid);
		}

		if (dialog == null)
		{
			return new ResponseView(500,"Error getting the dialog for the member callId:",this.callid);
		}
		
		// A membership row counts as found only if it has a non-null uuid and a non-zero id. If
		// lookup by the given call id fails, it is retried using the dialog's uuid in the call id
		// position.
		StateConferenceMember mem = StateConferenceMemberTable.getInstance().getByCallidAndConfId(callid, confId);
        if(mem == null || mem.getUuid() == null || mem.getId() == 0) {
        	mem = StateConferenceMemberTable.getInstance().getByCallidAndConfId(dialog.getUuid(),confId);
        	if(mem == null || mem.getUuid() == null || mem.getId() == 0) {
        		return new ResponseView(500,"Error getting the conference member details for the callid:",this.callid);
        	}
        }
        log.debug("ConferenceKickModel getView() DB  member  uuid:" + mem.getUuid() +", ID:"+ mem.getId()); // Debug purposes
        
        StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(this.confId);
        // The conference must have a non-empty uid and a server address, because both are needed
        // to build and route the command.
        if(conf == null || conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty() || conf.getIpv4() == null) {
        	return new ResponseView(500,"Error getting the conference details for the confId:",this.confId);
        }
        log.debug("ConferenceKickModel conference conferenceUid :"+conf.getConferenceUid()+", ipv4:"+conf.getIpv4());
        // The member is addressed by its numeric id. For example, conference uid c1 and member id
        // 7 give "conference c1 kick 7".
        cmd = "conference " + conf.getConferenceUid() + " kick " + mem.getId();
        commandLines.add(cmd);
        fsm.runFSThreadMultiLine(commandLines, conf.getIpv4(), null);
		
        log.debug("conferenceKickModel returning 200OK");
		return new ResponseView(200,  "Sent ESL request", "ESL request sent");


	}
}
