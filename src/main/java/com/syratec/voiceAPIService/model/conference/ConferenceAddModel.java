/*
 * Moves the calls named in a request into a conference. It validates the ids and "list", loads the
 * conference and its domain, and reads the domain's feature flags. On data-center type 0, a
 * non-empty "newlist" of uuid:ipv4:touser entries is processed instead of "list". Otherwise each
 * listed callid is parked and its jitter buffer set. The call is then either transferred directly,
 * bridged from the conference's FS host with an originate, or collected for a remote region.
 * Collected entries are forwarded as a PUT with "newlist" set, which the newlist branch on the
 * receiving side consumes.
 */
package com.syratec.voiceAPIService.model.conference;

import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigDomainTable;
import com.syratec.voiceAPIService.db.tables.ConfigFeatureTable;
import com.syratec.voiceAPIService.db.tables.StateConference;
import com.syratec.voiceAPIService.db.tables.StateConferenceTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.ConfManager;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ExceptionView;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

public class ConferenceAddModel {
	private String confId;
	private String eventId;
	static Logger log = LoggerFactory.getLogger(ConferenceAddModel.class);
	FSManager fsm = new FSManager();
	/**
	 * The getView method declares its own local cmd, so this field is not written there.
	 */
	String cmd;

	public ConferenceAddModel(String confId, String eventId) {
		this.confId = confId;
		this.eventId = eventId;
	}

	public void setConfId(String confId) {
		this.confId = confId;
	}

	public String getConfId() {
		return this.confId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getEventId() {
		return this.eventId;
	}

	/**
	 * Accepts a value only if it has no whitespace and none of the characters { } ' , @. Such
	 * values are spliced into the originate dial string, where these characters delimit variables
	 * and the user@host part.
	 */
	private static boolean isDialStringToken(String value) {
		return !StringUtils.containsWhitespace(value)
				&& !StringUtils.containsAny(value, "{}',@");
	}

	public ViewInterface getView(Map<String, String> data) throws ExceptionView
	{
		if ((this.confId == null) || (this.confId.isEmpty()) || (this.eventId == null) || (this.eventId.isEmpty())) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceAddCanNotFindConfId",
					"Cannot find the confId or eventId in Conference add api");
		}
		// "list" is required even on the newlist path, which never reads it.
		if ((data.get("list") == null) || (data.get("list").isEmpty())) {
			log.warn("ConferenceAdd insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceAddCanNotFindList",
					"Cannot find the list in conference add api");
		}

		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(this.confId);
		if ((conf == null) || (conf.getConferenceUid() == null) || (conf.getConferenceUid().isEmpty()))
		{
			return new ResponseView(500, "Error getting the conference details for the confId:", this.confId);
		}
		// A null conference ipv4 is accepted only when the data-center type is not 0 and the
		// conference region is set and differs from the local one. That is the case where the
		// calls are forwarded rather than joined locally.
		if( conf.getIpv4() == null
			&& ( (ConfManager.instance().getDataCenterType() == 0)
					|| StringUtils.isEmpty(conf.getRegion()) || conf.getRegion().contentEquals(ConfManager.instance().getRegion())) )
		{
			return new ResponseView(500, "Error getting the conference details for the confId:", this.confId);
		}

		ConfigDomain domain = ConfigDomainTable.instance().getByDomainId(conf.getDomainId());
		// domain_uid stays "" when the domain is missing. The empty value is still used for the
		// feature lookup and the X-Domain header.
		String domain_uid = "";
		if (domain == null || StringUtils.isBlank(domain.getDomainUid())) {
			log.warn("Unable to get domain_uid for conf"+ confId);
		} else {
			domain_uid = domain.getDomainUid();
		}

		log.debug("ConferenceAddModel conference conferenceUid :" + conf.getConferenceUid() + ", ipv4:" + conf.getIpv4());
		String conf_ipv4 = conf.getIpv4();
		String cmd = null;
		ArrayList<String> enabledFeatures = ConfigFeatureTable.getInstance().getEnabledFeatures(domain_uid);
		String flushConferenceJbOnDtx ="";
		// The conference domain's FLUSH_CONFERENCE_JB_ON_DTX feature is turned into a
		// channel-variable assignment. It is set on same-host calls and embedded in originate
		// strings.
		if ((enabledFeatures.contains("FLUSH_CONFERENCE_JB_ON_DTX")))
			flushConferenceJbOnDtx = "flush_jb_on_dtx=true";
		else {
			flushConferenceJbOnDtx = "flush_jb_on_dtx=false";
		}
		// On a forwarded request, join the calls listed in newlist (uuid:ipv4:touser entries)
		if((ConfManager.instance().getDataCenterType()==0)
				&& data.get("newlist") !=null && !data.get("newlist").isEmpty()) {
			String[] newlist = data.get("newlist").split(",");
			for (String uuid_ipv4_touser: newlist)
			{
				String[] fields = uuid_ipv4_touser.split(":");
				// Bad entries are skipped, not failed, so the remaining entries are still joined.
				if(fields.length < 3 || !isDialStringToken(fields[0])
						|| !isDialStringToken(fields[1]) || !isDialStringToken(fields[2])) {
					log.warn("ConferenceAdd skipping invalid newlist entry");
					continue;
				}
				log.debug("Call FS:"+fields[1] + " conference FS:"+conf_ipv4);
				// Default jitter buffer settings; when the call's domain lacks JB_ON_CONFERENCE
				// they become an empty msec value and a pause.
				String jb_msec = "jitterbuffer_msec=120:200:20";
				String jb_action = " resume";

				// UUID_JITTERBUFFER park
				StateDialog callDialog =
						StateDialogTable.getInstance().getRowByUuid(fields[0]);
				// The first field may hold a uuid or a callid, so the row is looked up by uuid
				// first and then by callid.
				if(null==callDialog) {
					callDialog =
							StateDialogTable.getInstance().getRowByCallid(fields[0]);
				}
				// Parking and jitter-buffer changes only happen for calls whose dialog is in this
				// region.
				if (null!=callDialog && callDialog.getRegion().contentEquals(ConfManager.instance().getRegion())) {
					fsm.syncPark(callDialog.getUuid(), callDialog.getIpv4());
					ArrayList<String> channelEnabledFeatures = ConfigFeatureTable.getInstance().getEnabledFeatures(callDialog.getDomainUid());
					if(!(channelEnabledFeatures.contains("JB_ON_CONFERENCE"))) {
						jb_msec = "jitterbuffer_msec=";
						jb_action = " pause";
					}
					if(StringUtils.isNotBlank(jb_action)) {
						String jitterBufferCmd = "uuid_jitterbuffer " + callDialog.getUuid()+jb_action;
						fsm.runFSThread(jitterBufferCmd, callDialog.getIpv4(), null, false);
					}
				}
				String callToFSUid = fields[0];
				// When the call already sits on the conference's host, it gets the flush variable
				// and is transferred straight into the conference.
				if (fields[1].contentEquals(conf_ipv4)) {
					cmd = "uuid_setvar_multi " + fields[0] + " " + flushConferenceJbOnDtx;
					fsm.runFSThread(cmd, conf.getIpv4(), null, false);
					cmd = "uuid_transfer " + fields[0]+ "  conference:" + conf.getConferenceUid() + " inline";
					fsm.runFSThread(cmd, conf.getIpv4(), null, false);
				}else {
					// Otherwise the conference host originates a leg to touser@ipv4 and parks it,
					// carrying the original uuid as caller name and backend_virtual_uuid.
					String originate_str = "originate {origination_caller_id_name=" + fields[0]+",origination_caller_id_number='FS',hangup_after_conference=true,conf_id=" + this.confId + ",backend_virtual_uuid="+fields[0]+",sip_h_X-Domain="+domain_uid+"," +jb_msec+"," +flushConferenceJbOnDtx+"}sofia/sipinterface/" + fields[2] + "@" + fields[1] + " &park()";
					String response = fsm.send(originate_str, conf_ipv4);
					if(StringUtils.isNotBlank(response) && response.contains("OK")) {
						// The new leg's uuid is taken as the second space-separated token of the
						// OK reply, stripped of line breaks.
						callToFSUid = response.split(" ")[1].replace("\n", "").replace("\r", "").trim();

						// The new leg is stored with state 2 and linked to the original uuid
						// before it is moved into the conference, and its channel status is then
						// checked.
						StateDialogTable.getInstance().updateCallState(callToFSUid, 2);
						StateDialogTable.getInstance().updateHaUuid(callToFSUid, fields[0]);
						cmd = "uuid_transfer " + callToFSUid+ "  conference:" + conf.getConferenceUid() + " inline";
						fsm.runFSThread(cmd, conf.getIpv4() , null, false);
						fsm.checkChannelStatus(callToFSUid, "conference", cmd, conf_ipv4, true);
					}else {
						log.info("Inter-freeswitch connecting channel cannot be created");
						// A failed originate returns 500 at once; entries already joined stay in
						// the conference and later entries are not processed.
						return new ResponseView(500, "ConferenceAddModel error establishing inter-FS connection", callToFSUid);
					}
				}
			}
			log.debug("ConferenceAddModel returning 200OK");
			return new ResponseView(200, "Sent ESL request", "ESL request sent");
		}

		// Init the uuid_ip to keep track if any redirect is required to other dc
		String uuid_ipv4_touser="";
		String[] callids = data.get("list").split(",");
		for (String callid : callids) {
			log.debug("ConferenceAddModel list callid:" + callid);

			String jb_msec = "jitterbuffer_msec=120:200:20";
			String jb_action = " resume";


			// UUID_JITTERBUFFER park
			
			StateDialog callDialog =
					StateDialogTable.getInstance().getRowByCallid(callid);
			// A missing dialog, uuid or ipv4 returns 500 mid-loop; calls handled earlier in the
			// list keep their new state.
			if( null==callDialog || callDialog.getUuid() ==null
					|| callDialog.getUuid().isEmpty()
					|| callDialog.getIpv4()==null) {
				return new ResponseView(500, "Error getting the dialog details for the callid:", callid);
			}
			log.debug("ConferenceAddModel getView() DB  call  uuid:" + callDialog.getUuid() + ", ipv4:" + callDialog.getIpv4());
			String call_uuid = callDialog.getUuid();
			String call_ipv4 = callDialog.getIpv4();
			// The call is parked when it is in this region, when the conference has no region, or
			// when the call's region differs from the conference's.
			if (callDialog.getRegion().contentEquals(ConfManager.instance().getRegion())
					|| StringUtils.isBlank(conf.getRegion())
					|| !callDialog.getRegion().contentEquals(conf.getRegion())) {
				fsm.syncPark(callDialog.getUuid(), callDialog.getIpv4());
				ArrayList<String> channelEnabledFeatures = ConfigFeatureTable.getInstance().getEnabledFeatures(callDialog.getDomainUid());
				if(!(channelEnabledFeatures.contains("JB_ON_CONFERENCE"))) {
					jb_msec = "jitterbuffer_msec=";
					jb_action = " pause";
				}
				if(StringUtils.isNotBlank(jb_action)) {
					String jitterBufferCmd = "uuid_jitterbuffer " + callDialog.getUuid()+jb_action;
					fsm.runFSThread(jitterBufferCmd, callDialog.getIpv4(), null, false);
				}
			}

			if ((conf.getRegion() != null && !conf.getRegion().isEmpty() && !conf.getRegion().contentEquals(ConfManager.instance().getRegion()))) {
				// Conference lives in another region: collect the call for forwarding
				if(uuid_ipv4_touser.isEmpty())
					uuid_ipv4_touser=uuid_ipv4_touser + callDialog.getUuid()+":"+callDialog.getIpv4()+ ":" + callDialog.getSipToUser();
				else
					uuid_ipv4_touser=uuid_ipv4_touser +","+ callDialog.getUuid()+":"+callDialog.getIpv4()+ ":" + callDialog.getSipToUser();
			}else {
				log.debug("Call FS:"+call_ipv4 + " conference FS:"+conf_ipv4);
				if (call_ipv4.contentEquals(conf_ipv4)) {
					cmd = "uuid_setvar_multi " + call_uuid + " " + flushConferenceJbOnDtx;
					fsm.runFSThread(cmd, conf.getIpv4(), null, false);
					cmd = "uuid_transfer " + call_uuid + "  conference:" + conf.getConferenceUid() + " inline";
					fsm.runFSThread(cmd, conf.getIpv4(), null, false);
				}else {
					// Same originate pattern as the newlist branch, built from the dialog's own
					// uuid, host and SIP to-user.
					String originate_str = "originate {origination_caller_id_name=" + callDialog.getUuid()+",origination_caller_id_number='FS',hangup_after_conference=true,conf_id=" + this.confId + ",backend_virtual_uuid="+callDialog.getUuid()+",sip_h_X-Domain="+domain_uid+"," +jb_msec+"," +flushConferenceJbOnDtx+"}sofia/sipinterface/" + callDialog.getSipToUser() + "@" + callDialog.getIpv4() + " &park()";
					String res = fsm.send(originate_str, conf_ipv4);
					if(StringUtils.isNotBlank(res) && res.contains("OK")) {
						// The leg uuid is the second token of the reply, trimmed before the state
						// and HA links are stored.
						String[] tokens = res.split(" ");
						call_uuid = tokens[1];
						call_uuid.replace("\n", "").replace("\r", "");
						call_uuid = call_uuid.trim();

						StateDialogTable.getInstance().updateCallState(call_uuid, 2);
						StateDialogTable.getInstance().updateHaUuid(call_uuid, callDialog.getUuid());

						cmd = "uuid_transfer " + call_uuid+ "  conference:" + conf.getConferenceUid() + " inline";
						fsm.runFSThread(cmd, conf.getIpv4() , null, false);
					}else {
						log.info("Inter-freeswitch connecting channel cannot be created");
						return new ResponseView(500, "ConferenceAddModel error establishing inter-FS connection", callDialog.getUuid());
					}

				}
			}
		}
		// Collected entries are forwarded only on data-center type 1. On any other type they are
		// left unsent and the method still returns 200.
		if(!uuid_ipv4_touser.isEmpty()
				&& ConfManager.instance().getDataCenterType()==1
				&& (conf.getRegion() != null && !conf.getRegion().isEmpty() && !conf.getRegion().contentEquals(ConfManager.instance().getRegion()))) {
			// This writes "newlist" into the caller's map, which is then sent as the forwarded
			// request body.
			data.put("newlist", uuid_ipv4_touser);
			return FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), conf.getRegion(), this.confId, data);
		}
		log.debug("ConferenceAddModel returning 200OK");

		return new ResponseView(200, "Sent ESL request", "ESL request sent");
	}
}
