/*
 * Tears down a conference and its members by sending FreeSWITCH-style API commands through
 * FSManager, then removes the conference's state record. getView reads the conference uid, server
 * address and inbound leg uuid from the request map, looks up the members, and handles each member
 * according to whether a dialog exists for it. Members with a dialog get per-channel commands on
 * their own server. Members without one, plus the inbound leg, are killed in a single multi-line
 * batch sent to the conference server.
 */
package com.syratec.voiceAPIService.model.conference;

import com.syratec.voiceAPIService.db.tables.ConfigFeatureTable;
import com.syratec.voiceAPIService.db.tables.ConfigStationTable;
import com.syratec.voiceAPIService.db.tables.StateConferenceMember;
import com.syratec.voiceAPIService.db.tables.StateConferenceTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ExceptionView;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConferenceDeleteModel  {
	private String confId;
	private String eventId;
	static Logger log = LoggerFactory.getLogger(ConferenceDeleteModel.class);
	/**
	 * Kill commands for members without a dialog, and for the inbound leg, collect here and are
	 * sent together in one batch near the end of getView.
	 */
	List<String> commandLines = new ArrayList<String>();
	String cmd;
	FSManager fsm = new FSManager();

	public ConferenceDeleteModel(String confId,String eventId)
	{
		this.confId = confId;
		this.eventId = eventId;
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

	public ViewInterface getView(Map<String, String> data) throws ExceptionView {
		String confUid = data.get("_confUid");
		String confIpv4 = data.get("_confIpv4");
		String confInbUid = data.get("_confInbUid");
		
		log.debug("ConferenceDeleteModel conference conferenceUid :"+confUid+", ipv4:"+confIpv4+" conferenceId : "+data.get("_conferenceId"));
		List<StateConferenceMember> memList = null;
		// A non-empty _conferenceId takes precedence over _confUid for finding members; a
		// non-numeric value makes Long.parseLong throw NumberFormatException.
		if(StringUtils.isNotEmpty(data.get("_conferenceId")))
		{
			Long  conferenceId = Long.parseLong(data.get("_conferenceId"));
			memList = StateConferenceTable.getInstance().getMembersGivenConfId(conferenceId);
		}
		else {
			memList = StateConferenceTable.getInstance().getMembers(confUid);
		}
		if(memList != null) {
			for(StateConferenceMember stateConferenceMember: memList) {
				StateDialog dialog = StateDialogTable.getInstance().getConfMem(stateConferenceMember.getUuid());
				if (dialog != null) {
					ArrayList<String> channelEnabledFeatures = ConfigFeatureTable.getInstance().getEnabledFeatures(dialog.getDomainUid());
					String jb_agent_or_call = null;
					// The jitterbuffer feature checked depends on whether the called user is a
					// configured station. For example, a station whose domain enables JB_FOR_AGENT
					// gets "uuid_jitterbuffer <uuid> resume"; without that feature it gets pause.
					if (ConfigStationTable.instance().isStation(dialog.getSipToUser())) {
						jb_agent_or_call = "JB_FOR_AGENT";
					} else {
						jb_agent_or_call = "JB_FOR_CALL";
					}
					if (channelEnabledFeatures.contains(jb_agent_or_call)) {
						cmd = "uuid_jitterbuffer " + dialog.getUuid() + " resume";
					}else {
						cmd = "uuid_jitterbuffer " + dialog.getUuid() + " pause";
					}
					fsm.runFSThread(cmd, dialog.getIpv4(), null, false);
					// Dialogs in state 2 are killed on their own server. Any other dialog first
					// has flush_jb_on_dtx set from the domain features and is then parked
					// synchronously instead of being killed.
					if (dialog.getState() == 2) {
						cmd = "uuid_kill "+dialog.getUuid(); 
						fsm.runFSThread(cmd, dialog.getIpv4(), null, false);
					} else {
						String flushChannelJbOnDtx ="";
						if (channelEnabledFeatures.contains("FLUSH_CHANNEL_JB_ON_DTX")) {
							flushChannelJbOnDtx=" flush_jb_on_dtx=true";
						}else {
							flushChannelJbOnDtx=" flush_jb_on_dtx=false";
						}
						cmd = "uuid_setvar_multi " + dialog.getUuid()+flushChannelJbOnDtx ;
						fsm.runFSThread(cmd, dialog.getIpv4(), null, false);
						fsm.syncPark(dialog.getUuid(), dialog.getIpv4());
					}
					
				}else {
					cmd = "uuid_kill "+stateConferenceMember.getUuid();
					commandLines.add(cmd);
				}
			}	
			}
			// The inbound leg kill is added last, after any queued member kills. The state record
			// is deleted after the batch is handed off, whether or not any members were found.
			cmd="uuid_kill " + confInbUid;	 
		    commandLines.add(cmd);
		    fsm.runFSThreadMultiLine(commandLines, confIpv4, null);
		    StateConferenceTable.getInstance().delete(confUid);  
				
		log.debug("ConferenceDeleteModel returning 200OK");
		return new ResponseView(200,  "Sent ESL request", "ESL request sent");
		
	}
}
