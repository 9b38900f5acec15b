/*
 * Exposes conference control as REST endpoints, most of which look up the stored conference row in
 * StateConferenceTable. They then either forward the request to the region that owns the
 * conference or build a conference model and render its ResponseView as JSON through FEManager.
 * Before a local model reads the request map, the handler adds underscore-prefixed keys copied
 * from the stored conference: uid, ipv4 and inbound uuid, plus domain id or region for a few
 * actions. Handlers differ in which route they test first. Some forward first, while others act
 * locally whenever an inbound uuid is stored. Kick also sends channel commands for the removed
 * call's dialog, and the create methods at the end supply every model and the FSManager used.
 */
package com.syratec.voiceAPIService.controller;

import com.syratec.voiceAPIService.common.TrackExecutionTime;
import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigDomainTable;
import com.syratec.voiceAPIService.db.tables.ConfigFeatureTable;
import com.syratec.voiceAPIService.db.tables.ConfigStationTable;
import com.syratec.voiceAPIService.db.tables.StateConference;
import com.syratec.voiceAPIService.db.tables.StateConferenceMemberTable;
import com.syratec.voiceAPIService.db.tables.StateConferenceTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.ConfManager;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.model.conference.ConferenceAddModel;
import com.syratec.voiceAPIService.model.conference.ConferenceDeleteModel;
import com.syratec.voiceAPIService.model.conference.ConferenceKickModel;
import com.syratec.voiceAPIService.model.conference.ConferencePausePlayModel;
import com.syratec.voiceAPIService.model.conference.ConferencePauseRecordModel;
import com.syratec.voiceAPIService.model.conference.ConferencePlayAndRecgModel;
import com.syratec.voiceAPIService.model.conference.ConferencePlayModel;
import com.syratec.voiceAPIService.model.conference.ConferencePlayTTSModel;
import com.syratec.voiceAPIService.model.conference.ConferencePlayToneModel;
import com.syratec.voiceAPIService.model.conference.ConferenceRecordModel;
import com.syratec.voiceAPIService.model.conference.ConferenceResumePlayModel;
import com.syratec.voiceAPIService.model.conference.ConferenceResumeRecordModel;
import com.syratec.voiceAPIService.model.conference.ConferenceStartInputTimersModel;
import com.syratec.voiceAPIService.model.conference.ConferenceStartMohModel;
import com.syratec.voiceAPIService.model.conference.ConferenceStartRecgModel;
import com.syratec.voiceAPIService.model.conference.ConferenceStopMohModel;
import com.syratec.voiceAPIService.model.conference.ConferenceStopPlayModel;
import com.syratec.voiceAPIService.model.conference.ConferenceStopPlayTTSModel;
import com.syratec.voiceAPIService.model.conference.ConferenceStopPlayToneModel;
import com.syratec.voiceAPIService.model.conference.ConferenceStopRecgModel;
import com.syratec.voiceAPIService.model.conference.ConferenceStopRecordModel;
import com.syratec.voiceAPIService.model.conference.ConferenceUpdateVccUrlModel;
import com.syratec.voiceAPIService.model.conference.GetConferenceModel;
import com.syratec.voiceAPIService.view.ResponseView;

import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Holds no instance fields; every handler takes its state from singletons (the state and config
 * tables, ConfManager, FEManager), so nothing carries over between requests inside this object.
 */
@Controller
public class ConferenceController extends BaseController {

	private static final Logger logger = LoggerFactory.getLogger(ConferenceController.class);
	/**
	 * Each mapping lists two paths, one under this prefix and one under the bare conference/ root,
	 * so both URL forms reach the same handler method.
	 */
	private static final String CONFERENCE_PREFIX = "/rs/svc/conference";

	/**
	 * add several calls to conference 
	 * @param confId
	 * @param eventId
	 *@param data 
	 * @return
	 * @throws Exception
	 */
	@TrackExecutionTime
	@ApiOperation(value = "put a list of calls to conference")
	@RequestMapping(value = { CONFERENCE_PREFIX + "/{confId}/event/{eventId}/add", "conference/{confId}/event/{eventId}/add" }, method = RequestMethod.PUT)
	@ResponseBody
	public String add(@PathVariable("confId") String confId, @PathVariable("eventId") String eventId,
			@RequestBody Map<String, String> data) throws Exception {
		// Puts the conference id under the tid key of the slf4j mapped diagnostic context, so
		// later log lines written on this request thread carry it; the other handlers start the
		// same way.
		MDC.put("tid", "|confId:" + confId);
		// Add does no id or body checks and does not consult StateConferenceTable; confId and
		// eventId go to the model exactly as taken from the path.
		ConferenceAddModel model = createConferenceAddModel(confId, eventId);
		// The raw request body is handed to the model unchanged; unlike the other handlers, no
		// underscore-prefixed keys are added first, and the result is cast to ResponseView.
		ResponseView view = (ResponseView) model.getView(data);
		// The same FEManager serialiser turns the view into the JSON string that @ResponseBody
		// writes back.
		return FEManager.instance().parseJson(view);
	}

	/**
	 * delete a specific conference
	 * @param confId
	 * @return
	 * @throws Exception
	 */
	@TrackExecutionTime
	@ApiOperation(value = "delete a specific conference")
	@RequestMapping(value = { CONFERENCE_PREFIX + "/{confId}/event/{eventId}", "conference/{confId}/event/{eventId}" }, method = RequestMethod.DELETE)
	@ResponseBody
	public String delete(@PathVariable("confId") String confId, @PathVariable("eventId") String eventId)
			throws Exception {
		// DELETE carries no body, so the values the delete model needs are collected in this fresh
		// map instead of a request map.
		HashMap<String, String> data = new HashMap<String, String>();
		ResponseView view = null;
		MDC.put("tid", "|confId:" + confId);
		logger.debug("conference delete API called with params [confId=" + confId + "][eventId=" + eventId + "] ");
		// StringUtils.isEmpty counts null as empty, so a missing or zero-length id goes down this
		// path.
		if (StringUtils.isEmpty(confId) || StringUtils.isEmpty(eventId)) {
			// Missing ids are reported as 404 at WARN level with a dedicated error key, rather
			// than as the 500 used for an unknown conference below.
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferenceDeleteCanNotFindConfId", "Cannot find the confId or eventId in Conference delete api");
		}

		// The path's confId is matched against the stored conference uid, not the numeric
		// conference id.
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);

		// A stored conference is usable only when it exists and has both a uid and an ipv4; for
		// example, a row with a blank ipv4 also ends here.
		if (conf == null || StringUtils.isEmpty(conf.getConferenceUid()) || StringUtils.isEmpty(conf.getIpv4())) {
			// This failure is returned as a normal 500 JSON body carrying the confId, not raised
			// as an exception.
			return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Error getting the conference details for the confId:", confId));
		}

		// Here the remote route is tested before the inbound uuid, so a conference owned by
		// another region is forwarded even if it also has an inbound uuid stored locally.
		if (ConfManager.instance().getDataCenterType() == 1
				&& FEManager.instance().isOutsideRequest(conf.getRegion())) {
			// Forwarded as an HTTP DELETE for this confId with no body, aimed at the conference's
			// own domain id and region.
			view = FEManager.instance().forwardRequestToPop(HttpMethod.DELETE, conf.getDomainId(), conf.getRegion(), confId,
					null);
			// The local row is dropped only after the owning region answers 200; any other status
			// leaves the row in StateConferenceTable.
			if (view.getHttpResponseCode() == HttpServletResponse.SC_OK) {
				// No local model runs on this route, so the local delete-model path never touches
				// the row removed here.
				StateConferenceTable.getInstance().delete(confId);
			}
		} else if (StringUtils.isNotBlank(conf.getInboundUuid())) {
			// The delete model reads the conference from these reserved keys rather than querying
			// the table again.
			data.put("_confUid",conf.getConferenceUid());
			data.put("_confIpv4",conf.getIpv4());
			data.put("_confInbUid", conf.getInboundUuid());
			// The numeric conference id is passed as a decimal string; for example, 42 becomes
			// "42".
			data.put("_conferenceId", Long.toString(conf.getConferenceId()));
			ConferenceDeleteModel model = createConferenceDeleteModel(confId,eventId);
			view = (ResponseView) model.getView(data);
		} else {
			// When neither route applies, only a warning is logged and view keeps its initial null
			// when it reaches parseJson.
			logger.warn("unable to send conf delete request to FS");
		}

		return FEManager.instance().parseJson(view);

	}
	
	/***
	 * api to update vcc url for a specific conference
	 * @param String confId
	 * @param String eventId
	 * @param data
	 * @return
	 * @throws Exception
	 */
	@TrackExecutionTime
	@ApiOperation(value = "update vcc url for a specific conference")
	@RequestMapping( value = {CONFERENCE_PREFIX + "/{confId}/event/{eventId}/updateVccUrl","conference/{confId}/event/{eventId}/updateVccUrl"}, method = RequestMethod.PUT)
	@ResponseBody
	public String updateVccUrl(@PathVariable("confId") String confId,
			@PathVariable("eventId") String eventId, @RequestBody Map<String, String> data) throws Exception {
		// Tags this thread's log context with the conference id before any validation runs.
		MDC.put("tid", "|confId:" + confId);
		if (StringUtils.isEmpty(confId) || StringUtils.isEmpty(eventId)) {
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferenceUpdateVccUrlCanNotFindConfId", "Cannot find the confId or eventId in Conference updateVccUrl api");
		}

		// The body must carry a non-empty vccUrl; a null body and an empty value take the same 404
		// path.
		if (data == null || StringUtils.isEmpty(data.get("vccUrl"))) {
			logger.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferenceUpdateVccUrlCanNotFindVccurl", "Cannot find the vccUrl param in conference updateVccUrl api");
		}

		// Declared without a value because both branches below assign it.
		ResponseView view;

		// Looked up only after both parameter checks, so malformed requests never reach the table.
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		if (conf == null || StringUtils.isEmpty(conf.getConferenceUid()) || StringUtils.isEmpty(conf.getIpv4())) {
			return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Error getting the conference details for the confId:", confId));
		}
		// Forwarding is tested first, and the body is forwarded exactly as received, before any
		// internal keys are added.
		if (ConfManager.instance().getDataCenterType() == 1
				&& FEManager.instance().isOutsideRequest(conf.getRegion())) {
			// On the remote route the owning region does the update, and the local row is not
			// changed here.
			view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), conf.getRegion(), confId, data);
		} else {
			// This branch does not check the inbound uuid, so a blank or null value is still
			// stored under _confInbUid; reserved keys sent by the client are overwritten.
			data.put("_confUid", conf.getConferenceUid());
			data.put("_confInbUid", conf.getInboundUuid());
			data.put("_confIpv4", conf.getIpv4());
			ConferenceUpdateVccUrlModel model = createConferenceUpdateVccUrlModel(confId,eventId);
			// The update model gets the client's vccUrl together with the conference keys added
			// above.
			view = (ResponseView) model.getView(data);
		}

		return FEManager.instance().parseJson(view);
	}
	
	/**
	 * remove a specific call from a conference
	 * @param confId
	 * @param eventId
	 * @param callId
	 * @return
	 * @throws Exception
	 */
	@TrackExecutionTime
	@ApiOperation(value = "kick a specific member out of conference")
	@RequestMapping(value = { CONFERENCE_PREFIX + "/{confId}/event/{eventId}/kick/{callId:.+}", "conference/{confId}/event/{eventId}/kick/{callId:.+}" }, method = RequestMethod.PUT)
	@ResponseBody
	public String kick(@PathVariable("confId") String confId, @PathVariable("eventId") String eventId,
			@PathVariable("callId") String callId) throws Exception {
		// Tags this thread's log context with the conference id.
		MDC.put("tid", "|confId:" + confId);
		logger.debug("conference kick API called with params [confId=" + confId + "][eventId=" + eventId + "] ");
		// Plain null and isEmpty checks; the effect matches the StringUtils.isEmpty tests used
		// elsewhere in this class.
		if (confId == null || confId.isEmpty() || eventId == null || eventId.isEmpty()) {
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferenceKickCanNotFindConfId", "Cannot find the confId or eventid in Conference kick api");
		}

		// The call id is not validated; it is used only after the conference kick itself succeeds.
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);

		// Unlike the other handlers, this guard does not require an ipv4, because the channel
		// commands below use the dialog's ipv4 instead.
		if (conf == null || conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty()) {
			return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Error getting the conference details for the confId:", confId));
		}
		
		// The conference stores a numeric domain id; the feature lookups need the domain's uid, so
		// it is resolved here.
		ConfigDomain domain = ConfigDomainTable.instance().getByDomainId(conf.getDomainId());
		String domain_uid = "";
		// When the domain row is missing or its uid is blank, domain_uid stays the empty string.
		// The feature lookup and the later domain comparison still go ahead with that value.
		if (domain != null && ! StringUtils.isBlank(domain.getDomainUid())) { 
			domain_uid = domain.getDomainUid();
		} else {
			logger.warn("Unable to get domain_uid for conf" + confId);
		}
		                                                     
		// The value starts with a space so it can be appended directly after the uuid; for uuid
		// abc this gives "uuid_setvar_multi abc flush_jb_on_dtx=true".
		String flushChannelJbOnDtx = "";
		// Features of the conference's domain. The flush flag is fixed from this list before the
		// list may be replaced below, so the flag always follows the conference domain.
		ArrayList<String> channelEnabledFeatures =  ConfigFeatureTable.getInstance().getEnabledFeatures(domain_uid);
		// Membership is an exact string match against the feature names returned for the domain.
		if (channelEnabledFeatures.contains("FLUSH_CHANNEL_JB_ON_DTX")) { 
			flushChannelJbOnDtx = " flush_jb_on_dtx=true";
		} else { 
			flushChannelJbOnDtx = " flush_jb_on_dtx=false";
		}
		
		// Holds the feature name that decides the jitter buffer mode, JB_FOR_AGENT or JB_FOR_CALL.
		String jb_agent_or_call;
		ResponseView view = null;
		// Region test written inline: data-centre type 1, a non-empty stored region, and a region
		// different from ConfManager's. For example, a stored region east on a node in west
		// forwards, while an empty stored region stays local.
		if (ConfManager.instance().getDataCenterType() == 1
				&& conf.getRegion() != null && ! conf.getRegion().isEmpty() 
				&& ! (conf.getRegion().contentEquals(ConfManager.instance().getRegion()))) {
				// Forwarded as a PUT with no body; the call id is not among the arguments passed
				// to forwardRequestToPop.
				view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), conf.getRegion(), confId, null);
				// Local channel clean-up follows only a 200 from the owning region; on any other
				// status the view is returned untouched.
				if (view.getHttpResponseCode() == HttpServletResponse.SC_OK) {
					// On this route the dialog is looked up by call id only, without the HA uuid
					// fallback used in the local branch.
					StateDialog dialog = StateDialogTable.getInstance().getByCallId(callId);
					// Dialogs whose state equals 2 get no channel commands; a missing dialog is
					// skipped the same way.
					if (dialog != null && dialog.getState() != 2) {
						// First of three commands on the kicked channel: set the flush-on-dtx
						// variable chosen from the conference domain.
						String cmd = "uuid_setvar_multi " + dialog.getUuid() + flushChannelJbOnDtx;
						// One FSManager from the create method serves all three commands for this
						// dialog.
						FSManager fsm = createFSManager();
						// Sent to the dialog's own ipv4 host, which may differ from the conference
						// host.
						fsm.runFSThread(cmd, dialog.getIpv4(), null, false);
						// If the domain for the conference  is different from the  agent domain
						// then check if this agent domain has JB enabled
						if (! domain_uid.contentEquals(dialog.getDomainUid())) { 
							logger.debug("Conference domainId " + domain_uid + " is different from dialog domainId " + dialog.getDomainUid());
							// The list is replaced with the dialog domain's features, so the agent
							// or call jitter decision follows the member's domain while the flush
							// flag keeps the conference domain's value.
							channelEnabledFeatures =  ConfigFeatureTable.getInstance().getEnabledFeatures(dialog.getDomainUid());
						}
						jb_agent_or_call = null;
						// A dialog whose SIP to-user is a known station is treated as an agent;
						// any other dialog is treated as a call.
						if (ConfigStationTable.instance().isStation(dialog.getSipToUser())) {
							jb_agent_or_call =  "JB_FOR_AGENT";
						} else { 
							jb_agent_or_call = "JB_FOR_CALL";
						}
							
						// Example: a station dialog whose domain lists JB_FOR_AGENT gets resume,
						// and the same dialog without that feature gets pause.
						if (channelEnabledFeatures.contains(jb_agent_or_call)) { 
							cmd = "uuid_jitterbuffer " + dialog.getUuid() + " resume";
						} else { 
							cmd = "uuid_jitterbuffer " + dialog.getUuid() + " pause";
						}
						fsm.runFSThread(cmd, dialog.getIpv4(), null, false);
						// The transfer to park inline is sent last, after the channel variable and
						// jitter buffer mode are already set.
						cmd = "uuid_transfer " + dialog.getUuid() + " park inline";
						fsm.runFSThread(cmd, dialog.getIpv4(), null, false);
					}
				}
		} else {
			// The local kick model is the only one built with the call id, and it reads no request
			// map.
			ConferenceKickModel model = createConferenceKickModel(confId,eventId,callId);
			// getView takes no map here, since everything the model needs came through its
			// constructor.
			view = (ResponseView) model.getView();
				// As on the remote route, channel commands follow only a 200 from the kick.
				if (view.getHttpResponseCode() == HttpServletResponse.SC_OK) {
					StateDialog dialog = StateDialogTable.getInstance().getByCallId(callId);
					if (dialog == null) {
						// When no dialog matches the call id, the same id is tried as an HA uuid
						// before giving up.
						dialog = StateDialogTable.getInstance().getByHaUuid(callId);
					}
					// From here the steps match the remote branch: same skip rule for state 2 and
					// the same three commands in the same order.
					if (dialog != null && dialog.getState() != 2) {
						String cmd = "uuid_setvar_multi " + dialog.getUuid() + flushChannelJbOnDtx;
						FSManager fsm = createFSManager();
						fsm.runFSThread(cmd, dialog.getIpv4(), null, false);
							// If the conference domain is different from the agent domain
							// then check if this agent domain has JB enabled
						if (! domain_uid.contentEquals(dialog.getDomainUid())) { 
							logger.debug("Conference domainId " + domain_uid + " is different from dialog domainId " + dialog.getDomainUid());
							// The member's own domain decides the jitter buffer feature, while the
							// flush flag stays the one computed from the conference domain.
							channelEnabledFeatures =  ConfigFeatureTable.getInstance().getEnabledFeatures(dialog.getDomainUid());
						}
						jb_agent_or_call = null;
						// The station check on the SIP to-user chooses between the agent and call
						// feature names.
						if (ConfigStationTable.instance().isStation(dialog.getSipToUser())) {
							jb_agent_or_call =  "JB_FOR_AGENT";
						} else { 
							jb_agent_or_call = "JB_FOR_CALL";
						}
							
						// Resume when the chosen feature is enabled for the domain, otherwise
						// pause.
						if (channelEnabledFeatures.contains(jb_agent_or_call)) { 
							cmd = "uuid_jitterbuffer " + dialog.getUuid() + " resume";
						} else { 
							cmd = "uuid_jitterbuffer " + dialog.getUuid() + " pause";
						}
						fsm.runFSThread(cmd, dialog.getIpv4(), null, false);
						// Parking comes last, so it takes effect after the jitter buffer mode
						// command has been issued.
						cmd = "uuid_transfer " + dialog.getUuid() + " park inline";
						fsm.runFSThread(cmd, dialog.getIpv4(), null, false);
					}
				}
		}

		// The kick model's or the remote region's view is returned; the channel commands do not
		// change it.
		return FEManager.instance().parseJson(view);
	}
	
	/**
	 * api to start music on hold for the conference 
	 * @param confId
	 * @param eventId
	 * @param data
	 * @return
	 * @throws Exception
	 */
	@TrackExecutionTime
	@ApiOperation(value = "start music on hold")
	@RequestMapping(value = { CONFERENCE_PREFIX + "/{confId}/event/{eventId}/startMoh",
			"conference/{confId}/event/{eventId}/startMoh" }, method = RequestMethod.PUT)
	@ResponseBody
	public String startMoh(@PathVariable("confId") String confId, @PathVariable("eventId") String eventId,
			@RequestBody Map<String, String> data) throws Exception {
		// Stays null unless one of the two routes below assigns it.
		ResponseView view = null;
		MDC.put("tid", "|confId:" + confId);
		logger.debug("conference startMoh file API called with params [confId=" + confId + "][eventId=" + eventId
				+ "] ");
		// check params
		if (StringUtils.isEmpty(confId) || StringUtils.isEmpty(eventId)) {
			// Missing ids are reported as 404 at WARN level before any table access.
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferenceStartMohCanNotFindConfId", "Cannot find the confId or eventId in Conference startMoh api");
		}

		// The body must name the music with a non-empty moh value.
		if (data == null || StringUtils.isEmpty(data.get("moh"))) {
			logger.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferenceStartMohCanNotFindMoh", "Cannot find the moh param in conference startMoh api");
		}
		// Looked up only after the id and body checks pass.
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Conference must exist with a uid and ipv4, otherwise a 500 body is returned.
		if (conf == null || StringUtils.isEmpty(conf.getConferenceUid()) || StringUtils.isEmpty(conf.getIpv4())) {
			return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Error getting the conference details for the confId:", confId));
		}

		// Inbound-first order: a stored inbound uuid always means local handling, even for a
		// conference in another region; forwarding is considered only when no inbound uuid is
		// stored.
		if (StringUtils.isNotEmpty(conf.getInboundUuid())) {
			data.put("_confUid", conf.getConferenceUid());
			data.put("_confInbUid", conf.getInboundUuid());
			data.put("_confIpv4", conf.getIpv4());
			// The numeric domain id is also passed, as a string, for this action.
			data.put("_domainId", String.valueOf(conf.getDomainId()));
			ConferenceStartMohModel model = createConferenceStartMohModel(confId,eventId);
			view = (ResponseView) model.getView(data);
			
		} else if (ConfManager.instance().getDataCenterType() == 1
				&& FEManager.instance().isOutsideRequest(conf.getRegion())) {
			
			// The body is forwarded without the reserved keys, since those are added only on the
			// local route.
			view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), conf.getRegion(), confId,
					data);
		} else {
			// With no inbound uuid and no remote owner, view remains null and is still serialised.
			logger.warn("unable to send conf startMoh request to FS");
		}

		return FEManager.instance().parseJson(view);

	}
	

	@TrackExecutionTime
	@ApiOperation(value = "stop music on hold")
	@RequestMapping(value = { CONFERENCE_PREFIX + "/{confId}/event/{eventId}/stopMoh",
			"conference/{confId}/event/{eventId}/stopMoh" }, method = RequestMethod.PUT)
	@ResponseBody
	public String stopMoh(@PathVariable("confId") String confId, @PathVariable("eventId") String eventId, @RequestBody Map<String, String> data) throws Exception {

		// Tags log lines from this thread with the conference id.
		MDC.put("tid", "|confId:" + confId);
		logger.debug("conference stopMoh file API called with params [confId=" + confId + "][eventId=" + eventId + "] ");
		// check params
		if (StringUtils.isEmpty(confId) || StringUtils.isEmpty(eventId)) {
			// Missing ids are reported as 404 at WARN level.
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferenceStopMohCanNotFindConfId", "Cannot find the confId or eventId in Conference stopMoh api");
		}

		// Stopping also requires a non-empty moh value in the body, the same rule as for starting.
		if (data == null || StringUtils.isEmpty(data.get("moh"))) {
			logger.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferenceStopMohCanNotFindMoh", "Cannot find the moh param in conference stopMoh api");
		}
		// Looked up only after the body check passes.
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);

		// Conference must exist with a uid and ipv4.
		if (conf == null || StringUtils.isEmpty(conf.getConferenceUid()) || StringUtils.isEmpty(conf.getIpv4())) {
			return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Error getting the conference details for the confId:", confId));
		}

		ResponseView view = null;
		// Inbound-first, like startMoh: a stored inbound uuid keeps the request local whatever the
		// region.
		if ( StringUtils.isNotEmpty(conf.getInboundUuid())) {
			// Unlike startMoh, no domain id is added for the stop model.
			data.put("_confUid", conf.getConferenceUid());
			data.put("_confInbUid", conf.getInboundUuid());
			data.put("_confIpv4", conf.getIpv4());
			ConferenceStopMohModel model = createConferenceStopMohModel(confId, eventId);
			view = (ResponseView) model.getView(data);
		} else if (ConfManager.instance().getDataCenterType() == 1
				&& FEManager.instance().isOutsideRequest(conf.getRegion())) {
			// The original body is forwarded as received.
			view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), conf.getRegion(), confId, data);
		}else {
			// Neither route applies, so only a warning is logged.
			logger.warn("unable to send conf stopMoh request to FS");
		}

		return FEManager.instance().parseJson(view);

	}

   /**
	* api to start text to speech for the conference 
	* @param confId
	* @param eventId
	* @param data
	* @return
	* @throws Exception
	*/
	@TrackExecutionTime
	@ApiOperation(value = "start text to speech")
	@RequestMapping(value = { CONFERENCE_PREFIX + "/{confId}/event/{eventId}/playTTS", "conference/{confId}/event/{eventId}/playTTS" }, method = RequestMethod.PUT)
	@ResponseBody
	public String playTTS(@PathVariable("confId") String confId, @PathVariable("eventId") String eventId,
			@RequestBody Map<String, String> data) throws Exception {
		// Stays null unless one of the two routes below assigns it.
		ResponseView view = null;
		MDC.put("tid", "|confId:" + confId);
		logger.debug("conference playTTS API called with params [confId=" + confId + "][eventId=" + eventId + "] ");
		if (StringUtils.isEmpty(confId) || StringUtils.isEmpty(eventId)) {
			// Missing ids are reported as 404 at WARN level.
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferencePlayTTSCanNotFindConfId", "Cannot find the confId or eventId in Conference playTTS api");
		}

		// The text to speak must arrive as a non-empty ssml value.
		if (data == null || StringUtils.isEmpty(data.get("ssml"))) {
			logger.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferencePlayTTSCanNotFindSsml", "Cannot find the ssml param in conference playTTS api");
		}

		// Looked up after the body check.
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Conference must exist with a uid and ipv4.
		if (conf == null || StringUtils.isEmpty(conf.getConferenceUid()) || StringUtils.isEmpty(conf.getIpv4())) {
			return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Error getting the conference details for the confId:", confId));
		}

		// Inbound-first, with isNotBlank, so an inbound uuid made only of whitespace counts as
		// absent and falls through to the region test.
		if (StringUtils.isNotBlank(conf.getInboundUuid())) {
			data.put("_confUid", conf.getConferenceUid());
			data.put("_confInbUid", conf.getInboundUuid());
			data.put("_confIpv4", conf.getIpv4());
			// The TTS model reads ssml from the client keys and the conference from the reserved
			// ones.
			ConferencePlayTTSModel model = createConferencePlayTTSModel(confId, eventId);
			view = (ResponseView) model.getView(data);
		} else if (ConfManager.instance().getDataCenterType() == 1
				&& FEManager.instance().isOutsideRequest(conf.getRegion())) {
			// The forwarded body still holds only the client's own keys.
			view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), conf.getRegion(), confId, data);
		} else {
			logger.warn("unable to send conf playTTS request to FS");
		}
		return FEManager.instance().parseJson(view);
	}
	
	
	/**
	 * api to stop text to speech for the conference 
	 * @param String confId
	 * @param String eventId
	 * @return
	 * @throws Exception
	 */
	@TrackExecutionTime
	@ApiOperation(value = "stop text to speech")
	@RequestMapping( value = {CONFERENCE_PREFIX + "/{confId}/event/{eventId}/stopPlayTTS", "conference/{confId}/event/{eventId}/stopPlayTTS"}, method = RequestMethod.PUT)
	@ResponseBody
	public String stopPlayTTS(@PathVariable("confId") String confId, @PathVariable("eventId") String eventId)
			throws Exception {
		// No request body is accepted, so the stop model gets a map built here.
		HashMap<String, String> data = new HashMap<String, String>();
		ResponseView view = null;
		MDC.put("tid", "|confId:" + confId);
		logger.debug("conference stopPlayTTS file API called with params [confId=" + confId + "][eventId=" + eventId
				+ "] ");

		// Missing ids are reported as 404 at WARN level.
		if (StringUtils.isEmpty(confId) || StringUtils.isEmpty(eventId)) {
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferenceStopPlayTTSCanNotFindConfId", "Cannot find the confId or eventId in Conference stopPlayTTS api");
		}

		// Looked up after the id check.
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);

		// Conference must exist with a uid and ipv4.
		if (conf == null || StringUtils.isEmpty(conf.getConferenceUid()) || StringUtils.isEmpty(conf.getIpv4())) {
			return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Error getting the conference details for the confId:", confId));
		}
		// Forward-first order, unlike playTTS: a conference owned by another region is forwarded
		// even when an inbound uuid is stored here.
		if (ConfManager.instance().getDataCenterType() == 1
				&& FEManager.instance().isOutsideRequest(conf.getRegion())) {
			// Nothing is forwarded as a body, matching this endpoint's lack of one.
			view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), conf.getRegion(), confId,
					null);
		} else if (StringUtils.isNotBlank(conf.getInboundUuid())) {
			// The local stop model receives only the three reserved conference keys.
			data.put("_confUid", conf.getConferenceUid());
			data.put("_confInbUid", conf.getInboundUuid());
			data.put("_confIpv4", conf.getIpv4());
			ConferenceStopPlayTTSModel model = createConferenceStopPlayTTSModel(confId, eventId);
			view = (ResponseView) model.getView(data);
		} else {
			// Neither route applies, so only a warning is logged.
			logger.warn("unable to send conf stopPlayTTS request to FS");
		}
		return FEManager.instance().parseJson(view);
	}

	/**
	 * api to start automatic speech recognition for the conference 
	 * @param confId
	 * @param eventId
	 * @param data
	 * @return
	 * @throws Exception
	 */
	@TrackExecutionTime
	@ApiOperation(value = "start automatic speech recognition")
	@RequestMapping(value = { CONFERENCE_PREFIX + "/{confId}/event/{eventId}/startRecg", "conference/{confId}/event/{eventId}/startRecg" }, method = RequestMethod.PUT)
	@ResponseBody
	public String startRecg(@PathVariable("confId") String confId, @PathVariable("eventId") String eventId, @RequestBody Map<String, Object> data) throws Exception {
		// The body map is typed Map<String, Object>, so values may be nested JSON; only the
		// reserved keys added below are plain strings.
		ResponseView view = null;
		MDC.put("tid", "|confId:" + confId);
		logger.debug("conference startRecg API called with params [confId=" + confId + "][eventId=" + eventId + "] ");
		// Only the ids are validated; no particular body key is required by this handler.
		if (StringUtils.isEmpty(confId) || StringUtils.isEmpty(eventId)) {
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferenceStartRecgCanNotFindConfId", "Cannot find the confId or eventId in Conference startRecg api");
		}

		// Looked up after the id check.
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Conference must exist with a uid and ipv4.
		if (conf == null || StringUtils.isEmpty(conf.getConferenceUid()) || StringUtils.isEmpty(conf.getIpv4())) {
			return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Error getting the conference details for the confId:", confId));
		}
		// Inbound-first: a stored, non-empty inbound uuid keeps the request local.
		if(StringUtils.isNotEmpty(conf.getInboundUuid())) {
			data.put("_confUid", conf.getConferenceUid());
			data.put("_confInbUid", conf.getInboundUuid());
			data.put("_confIpv4", conf.getIpv4());
			// The recognition model reads the client's recognition settings from the same map as
			// the reserved keys.
			ConferenceStartRecgModel model = createConferenceStartRecgModel(confId, eventId);
			view = (ResponseView) model.getView(data);
		}else if (ConfManager.instance().getDataCenterType() == 1
				&& FEManager.instance().isOutsideRequest(conf.getRegion())) {
			// The untouched body is forwarded to the owning region.
			view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), conf.getRegion(), confId,
					data);
		} else {
			// Neither route applies, so only a warning is logged.
			logger.warn("Unable to send conf startRecg request to FS");
		}

		return FEManager.instance().parseJson(view);
	}
	
	
	/**
	 * api to turn on automatic speech recognition mode and play recording 
	 * @param confId
	 * @param eventId
	 * @param data
	 * @return
	 * @throws Exception
	 */
	@TrackExecutionTime
	@ApiOperation(value = "turn on automatic speech recognition mode and play recording")
	@RequestMapping(value = { CONFERENCE_PREFIX + "/{confId}/event/{eventId}/playAndRecg", "conference/{confId}/event/{eventId}/playAndRecg" }, method = RequestMethod.PUT)
	@ResponseBody
	public String playAndRecg(@PathVariable("confId") String confId, @PathVariable("eventId") String eventId, @RequestBody Map<String, Object> data) throws Exception {
		// Stays null unless one of the two routes below assigns it.
		ResponseView view = null;
		MDC.put("tid", "|confId:" + confId);
		logger.debug("conference playAndRecg API called with params [confId=" + confId + "][eventId=" + eventId + "] ");
		// Only the ids are checked; the body may hold any keys.
		if (StringUtils.isEmpty(confId) || StringUtils.isEmpty(eventId)) {
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferencePlayAndRecgCanNotFindConfId", "Cannot find the confId or eventId in Conference playAndRecg api");
		}
		// Looked up after the id check.
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);

		// Conference must exist with a uid and ipv4.
		if (conf == null || StringUtils.isEmpty(conf.getConferenceUid()) || StringUtils.isEmpty(conf.getIpv4())) {
			return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Error getting the conference details for the confId:", confId));
				}
		// Forward-first order, unlike startRecg, so another region's conference is forwarded even
		// with a local inbound uuid.
		if (ConfManager.instance().getDataCenterType() == 1
					&& FEManager.instance().isOutsideRequest(conf.getRegion())) {
			view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), conf.getRegion(), confId,
					data);
		} else if (StringUtils.isNotBlank(conf.getInboundUuid())) {
			// The local route runs only for a non-blank inbound uuid.
			data.put("_confUid", conf.getConferenceUid());
			data.put("_confInbUid", conf.getInboundUuid());
			data.put("_confIpv4", conf.getIpv4());
			// As with play and startMoh, the domain id goes along as a string.
			data.put("_domainId", String.valueOf(conf.getDomainId()));
			ConferencePlayAndRecgModel model = createConferencePlayAndRecgModel(confId, eventId);
			view =(ResponseView) model.getView(data);
		} else {
			// Neither route applies, so only a warning is logged.
			logger.warn("Unable to send conf playAndRecg request to FS");
		}

		return FEManager.instance().parseJson(view);
	}
	
	/**
	 * api to  stop automatic speech recognition mode 
	 * @param String confId
	 * @param String eventId
	 * @return
	 * @throws Exception
	 */
	@TrackExecutionTime
	@ApiOperation(value = "stop automatic speech recognition")
	@RequestMapping( value = {CONFERENCE_PREFIX + "/{confId}/event/{eventId}/stopRecg", "conference/{confId}/event/{eventId}/stopRecg"}, method = RequestMethod.PUT)
	@ResponseBody
	public String stopRecg(@PathVariable("confId") String confId, @PathVariable("eventId") String eventId)
			throws Exception {
		// Built locally because stopRecg takes no body.
		HashMap<String, String> data = new HashMap<String, String>();
		ResponseView view = null;
		MDC.put("tid", "|confId:" + confId);
		logger.debug(
				"conference stopRecg API called with params [confId=" + confId + "][eventId=" + eventId + "] ");

		// Missing ids are reported as 404 at WARN level.
		if (StringUtils.isEmpty(confId) || StringUtils.isEmpty(eventId)) {
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferenceStopRecgCanNotFindConfId", "Cannot find the confId or eventId in Conference stopRecg api");
		}

		// Looked up after the id check.
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);

		// Conference must exist with a uid and ipv4.
		if (conf == null || StringUtils.isEmpty(conf.getConferenceUid()) || StringUtils.isEmpty(conf.getIpv4())) {
			return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Error getting the conference details for the confId:", confId));
		}
		// Inbound-first, tested with isNotEmpty, so a whitespace-only inbound uuid still counts as
		// present.
		if(StringUtils.isNotEmpty(conf.getInboundUuid())) {
			data.put("_confUid", conf.getConferenceUid());
			data.put("_confInbUid", conf.getInboundUuid());
			data.put("_confIpv4", conf.getIpv4());
			ConferenceStopRecgModel model = createConferenceStopRecgModel(confId, eventId);
			view = (ResponseView) model.getView(data);
		} else if (ConfManager.instance().getDataCenterType() == 1
				&& FEManager.instance().isOutsideRequest(conf.getRegion())) {
			// Forwarded with no body, matching this endpoint.
			view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), conf.getRegion(), confId,
					null);
		} else {
			// Neither route applies, so only a warning is logged.
			logger.warn("Unable to send stopRecg request to FS");
		}
		return FEManager.instance().parseJson(view);
	}

	/**
		 * api to start input timers for silence detection 
		 * @param confId
		 * @param eventId
		 * @return
		 * @throws Exception
	 */
	@TrackExecutionTime
	@ApiOperation(value = "start input timers for silence detection")
	@RequestMapping(value = { CONFERENCE_PREFIX + "/{confId}/event/{eventId}/startInputTimers", "conference/{confId}/event/{eventId}/startInputTimers" }, method = RequestMethod.PUT)
	@ResponseBody
	public String startInputTimers(@PathVariable("confId") String confId, @PathVariable("eventId") String eventId)
			throws Exception {
		// Built locally because this endpoint takes no body.
		HashMap<String, String> data = new HashMap<String, String>();
		ResponseView view = null;
		MDC.put("tid", "|confId:" + confId);
		logger.debug("conference startInputTimers API called with params [confId=" + confId + "][eventId=" + eventId + "] ");
		// Missing ids are reported as 404 at WARN level.
		if (StringUtils.isEmpty(confId) || StringUtils.isEmpty(eventId)) {
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferenceStartInputTimersCanNotFindConfId", "Cannot find the confId or eventId in Conference startInputTimers api");
		}
	
		// Looked up after the id check.
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Conference must exist with a uid and ipv4.
		if (conf == null || StringUtils.isEmpty(conf.getConferenceUid()) || StringUtils.isEmpty(conf.getIpv4())) {
			return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Error getting the conference details for the confId:", confId));
		}

		// Inbound-first, tested with isNotBlank.
		if (StringUtils.isNotBlank(conf.getInboundUuid())) {
			data.put("_confUid", conf.getConferenceUid());
			data.put("_confInbUid", conf.getInboundUuid());
			data.put("_confIpv4", conf.getIpv4());
			// The timer model receives only the reserved conference keys.
			ConferenceStartInputTimersModel model = createConferenceStartInputTimersModel(confId, eventId);
			view = (ResponseView) model.getView(data);
		} else if (ConfManager.instance().getDataCenterType() == 1
				&& FEManager.instance().isOutsideRequest(conf.getRegion())) {
			// Forwarded as a PUT with no body.
			view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), conf.getRegion(), confId, null);
		} else {
			// Neither route applies, so only a warning is logged.
			logger.warn("Unable to send startInputTimers request to FS");
		}

		return FEManager.instance().parseJson(view);
	}

	/**
	 * API to play tone for the conference
	 * @param confId
	 * @param eventId
	 * @param data
	 * @return
	 * @throws Exception
	 */
	@TrackExecutionTime
	@ApiOperation(value = "play tone for the conference")
	@RequestMapping(value = { CONFERENCE_PREFIX + "/{confId}/event/{eventId}/playTone",
			"conference/{confId}/event/{eventId}/playTone" }, method = RequestMethod.PUT)
	@ResponseBody
	public String playTone(@PathVariable("confId") String confId, @PathVariable("eventId") String eventId,
			@RequestBody Map<String, String> data) throws Exception {
		// Stays null unless one of the two routes below assigns it.
		ResponseView view = null;
		MDC.put("tid", "|confId:" + confId);
		logger.debug("conference playTone API called with params [confId=" + confId + "][eventId=" + eventId + "] ");
		// Missing ids are reported as 404 at WARN level.
		if (StringUtils.isEmpty(confId) || StringUtils.isEmpty(eventId)) {
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferencePlayToneCanNotFindConfId", "Cannot find the confId or eventId in Conference playTone api");
		}
		// Because && binds tighter than ||, this rejects a null body, or a body where both
		// frequencies are missing or "0" and type is empty. For example, freq1 "0" with no freq2
		// and no type is rejected, while any non-empty type passes. The isEmpty test comes first,
		// so contentEquals never runs on a null value.
		if (data == null ||( StringUtils.isEmpty(data.get("freq1")) || data.get("freq1").contentEquals("0"))
						 &&  (StringUtils.isEmpty(data.get("freq2")) || data.get("freq2").contentEquals("0")) 
					     && StringUtils.isEmpty(data.get("type"))) {
			logger.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferencePlayToneCanNotFindFrequencies", "Cannot find the freq1 or freq2 or type param in conference playTone api");
		}
		// Second rule: once either frequency is present and not "0", a non-empty duration is
		// required. For example, freq1 "440" alone is rejected, freq1 "440" with duration "500"
		// passes, and a type-only body skips this rule.
		if (data == null || ((!(StringUtils.isEmpty(data.get("freq1"))) && (! (data.get("freq1").contentEquals("0")))) 
				|| (! (StringUtils.isEmpty(data.get("freq2"))) && (! (data.get("freq2").contentEquals("0")))))
					     && StringUtils.isEmpty(data.get("duration"))) {
			logger.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferencePlayToneCanNotFindDuration", "Cannot find the duration param in conference playTone api");
		}

		// Looked up only after both tone checks pass.
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Conference must exist with a uid and ipv4.
		if (conf == null || StringUtils.isEmpty(conf.getConferenceUid()) || StringUtils.isEmpty(conf.getIpv4())) {
			return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Error getting the conference details for the confId:", confId));
		}

		// Inbound-first, tested with isNotBlank.
		if (StringUtils.isNotBlank(conf.getInboundUuid())) {
			data.put("_confUid", conf.getConferenceUid());
			data.put("_confInbUid", conf.getInboundUuid());
			data.put("_confIpv4", conf.getIpv4());
			// The tone model reads the frequencies, type and duration from the client keys.
			ConferencePlayToneModel model = createConferencePlayToneModel(confId, eventId);
			view = (ResponseView) model.getView(data);
		} else if (ConfManager.instance().getDataCenterType() == 1
				&& FEManager.instance().isOutsideRequest(conf.getRegion())) {
			// The body is forwarded with only the client's keys.
			view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), conf.getRegion(), confId, data);
		} else {
			// Neither route applies, so only a warning is logged.
			logger.warn("Unable to send conf PlayTone reques to FS");
		}
		return FEManager.instance().parseJson(view);
	}

	/**
	 * API to stop playing tone
	 * @param confId
	 * @param eventId
	 * @param data
	 * @return
	 * @throws Exception
	 */
	@TrackExecutionTime
	@ApiOperation(value = "stop playing tone")
	@RequestMapping(value = { CONFERENCE_PREFIX + "/{confId}/event/{eventId}/stopPlayTone",
			"conference/{confId}/event/{eventId}/stopPlayTone" }, method = RequestMethod.PUT)
	@ResponseBody
	public String stopPlayTone(@PathVariable("confId") String confId, @PathVariable("eventId") String eventId,
			@RequestBody Map<String, String> data) throws Exception {
		// Stays null unless one of the two routes below assigns it.
		ResponseView view = null;
		MDC.put("tid", "|confId:" + confId);
		logger.debug("conference stopPlayTone API called with params [confId=" + confId + "][eventId=" + eventId + "] ");
		// Only the ids are validated; the body may be empty of tone keys.
		if (StringUtils.isEmpty(confId) || StringUtils.isEmpty(eventId)) {
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferenceStopPlayToneCanNotFindConfId", "Cannot find the confId or eventId in Conference stopPlayTone api");
		}

		// Looked up after the id check.
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Conference must exist with a uid and ipv4.
		if (conf == null || StringUtils.isEmpty(conf.getConferenceUid()) || StringUtils.isEmpty(conf.getIpv4())) {
			return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Error getting the conference details for the confId:", confId));
		}

		// Inbound-first, tested with isNotBlank.
		if (StringUtils.isNotBlank(conf.getInboundUuid())) {
			data.put("_confUid", conf.getConferenceUid());
			data.put("_confInbUid", conf.getInboundUuid());
			data.put("_confIpv4", conf.getIpv4());
			ConferenceStopPlayToneModel model = createConferenceStopPlayToneModel(confId, eventId);
			view = (ResponseView) model.getView(data);
		} else if (ConfManager.instance().getDataCenterType() == 1
				&& FEManager.instance().isOutsideRequest(conf.getRegion())) {
			// The body is forwarded as received.
			view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), conf.getRegion(), confId, data);
		} else {
			// Neither route applies, so only a warning is logged.
			logger.warn("Unable to send conf stopPlayTone request to FS");
		}
		return FEManager.instance().parseJson(view);
	}


	/**
	 * API to play recording for the conference  
	 * @param confId
	 * @param eventId
	 * @param data
	 * @return
	 * @throws Exception
	 */
	@TrackExecutionTime
	@ApiOperation(value = "play recording for the conference")
	@RequestMapping( value = {CONFERENCE_PREFIX + "/{confId}/event/{eventId}/play", "conference/{confId}/event/{eventId}/play"}, method = RequestMethod.PUT)
	@ResponseBody
	public String play(@PathVariable("confId") String confId, @PathVariable("eventId") String eventId,
			@RequestBody Map<String, String> data) throws Exception {
		// Stays null unless one of the two routes below assigns it.
		ResponseView view = null;
		MDC.put("tid", "|confId:" + confId);
		logger.debug("conference play file API called with params [confId=" + confId + "][eventId=" + eventId + "] ");
		// check params
		if (StringUtils.isEmpty(confId) || StringUtils.isEmpty(eventId)) {
			// Missing ids are reported as 404 at WARN level.
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferencePlayCanNotFindConfId", "Cannot find the confId or eventId in Conference play api");
		}

		// The recording to play must be named by a non-empty file value.
		if (data == null || StringUtils.isEmpty(data.get("file"))) {
			logger.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferencePlayCanNotFindFile", "Cannot find the file param in conference play api");
		}

		// Looked up after the file check.
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Conference must exist with a uid and ipv4.
		if (conf == null || StringUtils.isEmpty(conf.getConferenceUid()) || StringUtils.isEmpty(conf.getIpv4())) {
			return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Error getting the conference details for the confId:", confId));
		}

		// Forward-first order, so the remote route wins over a stored inbound uuid.
		if (ConfManager.instance().getDataCenterType() == 1
				&& FEManager.instance().isOutsideRequest(conf.getRegion())) {
			view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), conf.getRegion(), confId, data);
		} else if (StringUtils.isNotBlank(conf.getInboundUuid())) {
			// Reserved keys are added only on the local route and overwrite any client keys with
			// the same names.
			data.put("_confUid", conf.getConferenceUid());
			data.put("_confInbUid", conf.getInboundUuid());
			data.put("_confIpv4", conf.getIpv4());
			// The play model also gets the domain id as a string.
			data.put("_domainId",String.valueOf(conf.getDomainId()));
			ConferencePlayModel model = createConferencePlayModel(confId, eventId);
			view = (ResponseView) model.getView(data);
		} else {
			// Neither route applies, so only a warning is logged.
			logger.warn("Unable to send conf play request to FS");
		}
		return FEManager.instance().parseJson(view);
	}
	
	/**
	 * API to pause playing recording
	 * @param confId
	 * @param eventId
	 * @param data
	 * @return
	 * @throws Exception
	 */
	@TrackExecutionTime
	@ApiOperation(value = "pause playing recording")
	@RequestMapping( value = {CONFERENCE_PREFIX + "/{confId}/event/{eventId}/pausePlay","conference/{confId}/event/{eventId}/pausePlay"}, method = RequestMethod.PUT)
	@ResponseBody
	public String pausePlay(@PathVariable("confId") String confId, @PathVariable("eventId") String eventId,
			@RequestBody Map<String, String> data) throws Exception {
		// Stays null unless one of the two routes below assigns it.
		ResponseView view = null;
		MDC.put("tid", "|confId:" + confId);
		logger.debug(
				"conference pausePlay file API called with params [confId=" + confId + "][eventId=" + eventId + "] ");
		// check params
		if (StringUtils.isEmpty(confId) || StringUtils.isEmpty(eventId)) {
			// Missing ids are reported as 404 at WARN level.
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferencePausePlayCanNotFindConfId", "Cannot find the confId or eventId in Conference pausePlay api");
		}

		// Pausing requires the same non-empty file value as play.
		if (data == null || StringUtils.isEmpty(data.get("file"))) {
			logger.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferencePausePlayCanNotFindFile", "Cannot find the file param in conference pausePlay api");
		}
		// Looked up after the file check.
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);

		// Conference must exist with a uid and ipv4.
		if (conf == null || StringUtils.isEmpty(conf.getConferenceUid()) || StringUtils.isEmpty(conf.getIpv4())) {
			return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Error getting the conference details for the confId:", confId));
		}
		// Inbound-first, unlike play, so a local inbound uuid keeps the pause local even when play
		// itself was forwarded.
		if(StringUtils.isNotEmpty(conf.getInboundUuid())) {
			data.put("_confUid", conf.getConferenceUid());
			data.put("_confInbUid", conf.getInboundUuid());
			data.put("_confIpv4", conf.getIpv4());
			ConferencePausePlayModel model = createConferencePausePlayModel(confId, eventId);
			view = (ResponseView) model.getView(data);
		}else if (ConfManager.instance().getDataCenterType() == 1
				&& FEManager.instance().isOutsideRequest(conf.getRegion())) {
			// The body is forwarded as received.
			view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), conf.getRegion(), confId,
					data);
		} else {
			// Neither route applies, so only a warning is logged.
			logger.warn("Unable to send conf pausePlay request to FS");
		}

		return FEManager.instance().parseJson(view);
	}
	
	/**
	 * API to resume playing recording
	 * @param confId
	 * @param eventId
	 * @param data
	 * @return
	 * @throws Exception
	 */
	@TrackExecutionTime
	@ApiOperation(value = "resume playing recording")
	@RequestMapping( value = {CONFERENCE_PREFIX + "/{confId}/event/{eventId}/resumePlay","conference/{confId}/event/{eventId}/resumePlay"}, method = RequestMethod.PUT)
	@ResponseBody
	public String resumePlay(@PathVariable("confId") String confId, @PathVariable("eventId") String eventId,
			@RequestBody Map<String, String> data) throws Exception {
		// Stays null unless one of the two routes below assigns it.
		ResponseView view = null;
		MDC.put("tid", "|confId:" + confId);
		logger.debug(
				"conference resumePlay file API called with params [confId=" + confId + "][eventId=" + eventId + "] ");
		// check params
		if (StringUtils.isEmpty(confId) || StringUtils.isEmpty(eventId)) {
			// Missing ids are reported as 404 at WARN level.
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferenceResumePlayCanNotFindConfId", "Cannot find the confId or eventId in Conference resumePlay api");
		}

		// Resuming also needs a non-empty file value.
		if (data == null || StringUtils.isEmpty(data.get("file"))) {
			logger.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferenceResumePlayCanNotFindFile", "Cannot find the file param in conference resumePlay api");
		}

		// Looked up after the file check.
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Conference must exist with a uid and ipv4.
		if (conf == null || StringUtils.isEmpty(conf.getConferenceUid()) || StringUtils.isEmpty(conf.getIpv4())) {
			return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Error getting the conference details for the confId:", confId));
				}
		// Inbound-first, tested with isNotBlank.
		if (StringUtils.isNotBlank(conf.getInboundUuid())) {
			data.put("_confUid", conf.getConferenceUid());
			data.put("_confInbUid", conf.getInboundUuid());
			data.put("_confIpv4", conf.getIpv4());
			ConferenceResumePlayModel model = createConferenceResumePlayModel(confId, eventId);
			view = (ResponseView) model.getView(data);
		} else if (ConfManager.instance().getDataCenterType() == 1
				&& FEManager.instance().isOutsideRequest(conf.getRegion())) {
			// The body is forwarded as received.
			view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), conf.getRegion(), confId,
					data);
		} else {
			// Neither route applies, so only a warning is logged.
			logger.warn("Unable to send Conf ResumePlay request to FS");
		}

		return FEManager.instance().parseJson(view);
	}
	
	/**
	 * API to stop playing recording
	 * @param confId
	 * @param eventId
	 * @param data
	 * @return
	 * @throws Exception
	 */
	@TrackExecutionTime
	@ApiOperation(value = "stop playing recording")
	@RequestMapping( value = {CONFERENCE_PREFIX + "/{confId}/event/{eventId}/stopPlay","conference/{confId}/event/{eventId}/stopPlay"}, method = RequestMethod.PUT)
	@ResponseBody
	public String stopPlay(@PathVariable("confId") String confId, @PathVariable("eventId") String eventId,
			@RequestBody Map<String, String> data) throws Exception {
		// Stays null unless one of the two routes below assigns it.
		ResponseView view = null;
		MDC.put("tid", "|confId:" + confId);
		logger.debug(
				"conference stopPlay file API called with params [confId=" + confId + "][eventId=" + eventId + "] ");
		// check params
		if (StringUtils.isEmpty(confId) || StringUtils.isEmpty(eventId)) {
			// Missing ids are reported as 404 at WARN level.
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferenceStopPlayCanNotFindConfId", "Cannot find the confId or eventId in Conference stopPlay api");
		}

		// Stopping also needs a non-empty file value.
		if (data == null || StringUtils.isEmpty(data.get("file"))) {
			logger.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferenceStopPlayCanNotFindFile", "Cannot find the file param in conference stopPlay api");
		}
		// Looked up after the file check.
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);

		// Conference must exist with a uid and ipv4.
		if (conf == null || StringUtils.isEmpty(conf.getConferenceUid()) || StringUtils.isEmpty(conf.getIpv4())) {
			return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Error getting the conference details for the confId:", confId));
		}
		// Inbound-first, tested with isNotEmpty.
		if(StringUtils.isNotEmpty(conf.getInboundUuid())) {
			data.put("_confUid", conf.getConferenceUid());
			data.put("_confInbUid", conf.getInboundUuid());
			data.put("_confIpv4", conf.getIpv4());
			ConferenceStopPlayModel model = createConferenceStopPlayModel(confId, eventId);
			view = (ResponseView) model.getView(data);
		}else if (ConfManager.instance().getDataCenterType() == 1
				&& FEManager.instance().isOutsideRequest(conf.getRegion())) {
			// The body is forwarded as received.
			view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), conf.getRegion(), confId,
					data);
		} else {
			// Neither route applies, so only a warning is logged.
			logger.warn("Unable to send conf stopPlay Request to FS");
		}

		return FEManager.instance().parseJson(view);
	}

	/**
	 * API to record the conference 
	 * @param confId
	 * @param eventId
	 * @param data
	 * @return
	 * @throws Exception
	 */
	@TrackExecutionTime
	@ApiOperation(value = "record the conference")
	@RequestMapping( value = {CONFERENCE_PREFIX + "/{confId}/event/{eventId}/record","conference/{confId}/event/{eventId}/record"}, method = RequestMethod.PUT)
	@ResponseBody
	public String record(@PathVariable("confId") String confId, @PathVariable("eventId") String eventId,
			@RequestBody Map<String, String> data) throws Exception {
		// Stays null unless one of the two routes below assigns it.
		ResponseView view = null;
		MDC.put("tid", "|confId:" + confId);
		logger.debug("conference record API called with params [confId=" + confId + "][eventId=" + eventId + "] ");
		// check params
		if (StringUtils.isEmpty(confId) || StringUtils.isEmpty(eventId)) {
			// Missing ids are reported as 404 at WARN level.
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferenceRecordCanNotFindConfId", "Cannot find the confId or eventId in Conference record api");
		}

		// The target for the recording must be named by a non-empty file value.
		if (data == null || StringUtils.isEmpty(data.get("file"))) {
			logger.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferenceRecordCanNotFindFile", "Cannot find the file param in conference record api");
		}

		// Looked up after the file check.
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Conference must exist with a uid and ipv4.
		if (conf == null || StringUtils.isEmpty(conf.getConferenceUid()) || StringUtils.isEmpty(conf.getIpv4())) {
			return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Error getting the conference details for the confId:", confId));
		}
		// Forward-first order, so a conference owned by another region is recorded there.
		if (ConfManager.instance().getDataCenterType() == 1
				&& FEManager.instance().isOutsideRequest(conf.getRegion())) {
			view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), conf.getRegion(), confId, data);
		} else if (StringUtils.isNotBlank(conf.getInboundUuid()) && StringUtils.isNotBlank(conf.getRegion())) {
			// The local route needs both a non-blank inbound uuid and a non-blank region, so a
			// conference with no stored region is neither recorded nor forwarded.
			data.put("_confUid",conf.getConferenceUid());
			data.put("_confInbUid",conf.getInboundUuid());
			data.put("_confIpv4", conf.getIpv4());
			// Only the record model receives the conference's region, under _confRegion.
			data.put("_confRegion",conf.getRegion());
			ConferenceRecordModel model = createConferenceRecordModel(confId,eventId);
			view = (ResponseView) model.getView(data);
			} else {
				// Neither route applies, so only a warning is logged.
				logger.warn("Unable to send conf record Request to FS");
			}
		return FEManager.instance().parseJson(view);
	}
	
	/**
	 * API to stop recording the conference
	 * @param confId
	 * @param eventId
	 * @param data
	 * @return
	 * @throws Exception
	 */
	@TrackExecutionTime
	@ApiOperation(value = "stop recording the conference")
	@RequestMapping( value = {CONFERENCE_PREFIX + "/{confId}/event/{eventId}/stopRecord","conference/{confId}/event/{eventId}/stopRecord"}, method = RequestMethod.PUT)
	@ResponseBody
	public String stopRecord(@PathVariable("confId") String confId, @PathVariable("eventId") String eventId,
			@RequestBody Map<String, String> data) throws Exception {
		// Stays null unless one of the two routes below assigns it.
		ResponseView view = null;
		MDC.put("tid", "|confId:" + confId);
		logger.debug(
				"conference stopRecord API called with params [confId=" + confId + "][eventId=" + eventId + "] ");
		// check params
		if (StringUtils.isEmpty(confId) || StringUtils.isEmpty(eventId)) {
			// Missing ids are reported as 404 at WARN level.
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferenceStopRecordCanNotFindConfId", "Cannot find the confId or eventId in Conference stopRecord api");
		}

		// Stopping needs the same non-empty file value as record.
		if (data == null || StringUtils.isEmpty(data.get("file"))) {
			logger.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferenceStopRecordCanNotFindFile", "Cannot find the file param in conference stopRecord api");
		}
		// Looked up after the file check.
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);

		// Conference must exist with a uid and ipv4.
		if (conf == null || StringUtils.isEmpty(conf.getConferenceUid()) || StringUtils.isEmpty(conf.getIpv4())) {
			return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Error getting the conference details for the confId:", confId));
		}
		// Inbound-first, unlike record, so the stop can run locally even when record was
		// forwarded.
		if(StringUtils.isNotEmpty(conf.getInboundUuid())) {
			data.put("_confUid", conf.getConferenceUid());
			data.put("_confInbUid", conf.getInboundUuid());
			data.put("_confIpv4", conf.getIpv4());
			ConferenceStopRecordModel model = createConferenceStopRecordModel(confId, eventId);
			view = (ResponseView) model.getView(data);
		}else if (ConfManager.instance().getDataCenterType() == 1
				&& FEManager.instance().isOutsideRequest(conf.getRegion())) {
			// The body is forwarded as received.
			view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), conf.getRegion(), confId,
					data);
		} else {
			// Neither route applies, so only a warning is logged.
			logger.warn("Unable to send conf stop record request to FS");
		}

		return FEManager.instance().parseJson(view);
	}
	
	/**
	 * API to pause recording the conference
	 * @param confId
	 * @param eventId
	 * @param data
	 * @return
	 * @throws Exception
	 */
	@TrackExecutionTime
	@ApiOperation(value = "pause recording the conference")
	@RequestMapping( value = {CONFERENCE_PREFIX + "/{confId}/event/{eventId}/pauseRecord","conference/{confId}/event/{eventId}/pauseRecord"}, method = RequestMethod.PUT)
	@ResponseBody
	public String pauseRecord(@PathVariable("confId") String confId, @PathVariable("eventId") String eventId,
			@RequestBody Map<String, String> data) throws Exception {
		// Tags log lines from this thread with the conference id.
		MDC.put("tid", "|confId:" + confId);
		logger.debug(
				"conference pauseRecord API called with params [confId=" + confId + "][eventId=" + eventId + "] ");
		// check params
		if (StringUtils.isEmpty(confId) || StringUtils.isEmpty(eventId)) {
			// Missing ids are reported as 404 at WARN level.
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferencePauseRecordCanNotFindConfId", "Cannot find the confId or eventId in Conference pauseRecord api");
		}

		// A non-empty file value is required here too.
		if (data == null || StringUtils.isEmpty(data.get("file"))) {
			logger.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferencePauseRecordCanNotFindFile", "Cannot find the file param in conference pauseRecord api");
		}
		// Looked up after the file check.
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);

		// Conference must exist with a uid and ipv4.
		if (conf == null || StringUtils.isEmpty(conf.getConferenceUid()) || StringUtils.isEmpty(conf.getIpv4())) {
			return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Error getting the conference details for the confId:", confId));
		}
		// No region or inbound uuid test: pause always runs the local model, and only the uid and
		// ipv4 are added; no _confInbUid key is set.
		data.put("_confUid", conf.getConferenceUid());
		data.put("_confIpv4", conf.getIpv4());
		ConferencePauseRecordModel model = createConferencePauseRecordModel(confId, eventId);
		// The view is built directly from the local model, with no forwarding.
		ResponseView view = (ResponseView) model.getView(data);
		return FEManager.instance().parseJson(view);
	}
	
	/**
	 * API to resume recording
	 * @param confId
	 * @param eventId
	 * @param data
	 * @return
	 * @throws Exception
	 */
	@TrackExecutionTime
	@ApiOperation(value = "resume recording ")
	@RequestMapping( value = {CONFERENCE_PREFIX + "/{confId}/event/{eventId}/resumeRecord","conference/{confId}/event/{eventId}/resumeRecord"}, method = RequestMethod.PUT)
	@ResponseBody
	public String resumeRecord(@PathVariable("confId") String confId, @PathVariable("eventId") String eventId,
			@RequestBody Map<String, String> data) throws Exception {
		// Tags log lines from this thread with the conference id.
		MDC.put("tid", "|confId:" + confId);
		logger.debug(
				"conference resumeRecord resume API called with params [confId=" + confId + "][eventId=" + eventId + "] ");
		// check params
		if (StringUtils.isEmpty(confId) || StringUtils.isEmpty(eventId)) {
			// Missing ids are reported as 404 at WARN level.
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferenceResumeRecordCanNotFindConfId", "Cannot find the confId or eventId in Conference resumeRecord api");
		}

		// A non-empty file value is required here too.
		if (data == null || StringUtils.isEmpty(data.get("file"))) {
			logger.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferenceResumeRecordCanNotFindFile", "Cannot find the file param in conference resumeRecord api");
		}
		// Looked up after the file check.
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);

		// Conference must exist with a uid and ipv4.
		if (conf == null || StringUtils.isEmpty(conf.getConferenceUid()) || StringUtils.isEmpty(conf.getIpv4())) {
			return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Error getting the conference details for the confId:", confId));
		}
		// Mirrors pauseRecord: always local, with only the conference uid and ipv4 added.
		data.put("_confUid", conf.getConferenceUid());
		data.put("_confIpv4", conf.getIpv4());
		ConferenceResumeRecordModel model = createConferenceResumeRecordModel(confId,eventId);
		// The local model's view is returned without any region test.
		ResponseView view = (ResponseView) model.getView(data);
		return FEManager.instance().parseJson(view);
	}
	
	/**
	 * API to get the informaton of conference by id
	 * @param confId
	 * @return
	 * @throws Exception
	 */
	@TrackExecutionTime
	@ApiOperation(value = "get the information of conference by id")
	@RequestMapping( value = {CONFERENCE_PREFIX + "/{confId}/get","conference/{confId}/get"}, method = RequestMethod.GET)
	@ResponseBody
	public String get(@PathVariable("confId") String confId) throws Exception {
		// Tags log lines from this thread with the conference id.
		MDC.put("tid", "|confId:" + confId);
		// Only confId is part of this path, so it is the only value checked.
		if (confId == null || confId.isEmpty() ) {
			FEManager.instance().throwExceptionModel(Level.WARN, HttpServletResponse.SC_NOT_FOUND,
					"ConferenceGetCanNotFindConfId", "Cannot find the confId or eventId in Conference get api");
		}

		// Looked up after the id check.
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);

		// Conference must exist with a uid and ipv4, otherwise a 500 body is returned.
		if (conf == null || StringUtils.isEmpty(conf.getConferenceUid()) || StringUtils.isEmpty(conf.getIpv4())) {
			return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Error getting the conference details for the confId:", confId));
		}
		// Reads for a conference owned by another region are answered by that region through a
		// forwarded GET.
		if (ConfManager.instance().getDataCenterType() == 1
				&& FEManager.instance().isOutsideRequest(conf.getRegion())) {
			ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.GET, conf.getDomainId(), conf.getRegion(), confId,
					null);
			// The remote view is returned directly, so no local member lookup happens.
			return FEManager.instance().parseJson(view);
		}

		// Member uuids come from the member table, keyed by the same conference uid.
		List<String> members = StateConferenceMemberTable.getInstance().getAllMemberUuids(confId);

		// The model is serialised directly instead of through getView, combining the member list
		// with the stored event id and vcc record info.
		return FEManager.instance().parseJson(createGetConferenceModel(confId, members,conf.getEventId(),conf.getVccRecordInfo()));

	}

	
	/**
	 * Every handler obtains its model through one of these public create methods rather than a
	 * constructor call, so a subclass can override them to supply other instances; each call
	 * returns a new object.
	 */
	public ConferenceRecordModel createConferenceRecordModel(String confId, String eventId) {
		return new ConferenceRecordModel(confId, eventId);
	}

	public ConferenceStopRecordModel createConferenceStopRecordModel(String confId, String eventId) {
		return new ConferenceStopRecordModel(confId, eventId);
	}

	public ConferencePauseRecordModel createConferencePauseRecordModel(String confId, String eventId) {
		return new ConferencePauseRecordModel(confId, eventId);
	}
	
	/**
	 * Each create method simply forwards its arguments to the matching model constructor.
	 */
	public ConferenceResumeRecordModel createConferenceResumeRecordModel(String confId,String eventId) {
		return new ConferenceResumeRecordModel(confId,eventId);
	}
	
	public ConferencePlayTTSModel createConferencePlayTTSModel(String confId, String eventId) {
		return new ConferencePlayTTSModel(confId, eventId);
	}

	public ConferenceStopPlayTTSModel createConferenceStopPlayTTSModel(String confId, String eventId) {
		return new ConferenceStopPlayTTSModel(confId, eventId);
	}

	public ConferencePlayToneModel createConferencePlayToneModel(String confId, String eventId) {
		return new ConferencePlayToneModel(confId, eventId);
	}

	public ConferenceStopPlayToneModel createConferenceStopPlayToneModel(String confId, String eventId) {
		return new ConferenceStopPlayToneModel(confId, eventId);
	}
	
	public ConferenceStopPlayModel createConferenceStopPlayModel(String confId,String eventId) {
		return new ConferenceStopPlayModel(confId,eventId);
	}
	
	public ConferenceResumePlayModel createConferenceResumePlayModel(String confId,String eventId) {
		return new ConferenceResumePlayModel(confId,eventId);
	}
	
	public ConferencePausePlayModel createConferencePausePlayModel(String confId,String eventId) {
		return new ConferencePausePlayModel(confId,eventId);
	}
	
	public ConferencePlayModel createConferencePlayModel(String confId,String eventId) {
		return new ConferencePlayModel(confId,eventId);
	}
	
	public ConferenceStartMohModel createConferenceStartMohModel(String confId,String eventId) {
		return new ConferenceStartMohModel(confId,eventId);
	}
	
	public ConferenceStopMohModel createConferenceStopMohModel(String confId,String eventId) {
		return new ConferenceStopMohModel(confId,eventId);
	}
	
	public ConferenceUpdateVccUrlModel createConferenceUpdateVccUrlModel(String confId,String eventId) {
		return new ConferenceUpdateVccUrlModel(confId,eventId);
	}
	
	/**
	 * The get model is the only one that also receives data read from the tables: the member
	 * uuids, event id and record info.
	 */
	public GetConferenceModel createGetConferenceModel(String confId, List<String> members,String eventId,String recordInfo) {
		return new GetConferenceModel(confId, members,eventId,recordInfo);
	}

	public ConferenceStartRecgModel createConferenceStartRecgModel(String confId, String eventId) {
		return new ConferenceStartRecgModel(confId, eventId);
	}

	public ConferencePlayAndRecgModel createConferencePlayAndRecgModel(String confId, String eventId) {
		return new ConferencePlayAndRecgModel(confId, eventId);
	}

	public ConferenceStopRecgModel createConferenceStopRecgModel(String confId, String eventId) {
		return new ConferenceStopRecgModel(confId, eventId);
	}

	public ConferenceStartInputTimersModel createConferenceStartInputTimersModel(String confId, String eventId) {
		return new ConferenceStartInputTimersModel(confId, eventId);
	}

	public ConferenceAddModel createConferenceAddModel(String confId, String eventId) {
		return new ConferenceAddModel(confId, eventId);
	}

	public ConferenceDeleteModel createConferenceDeleteModel(String confId, String eventId) {
		return new ConferenceDeleteModel(confId, eventId);
	}

	/**
	 * The kick model is the only one built with a third value, the call id taken from the path.
	 */
	public ConferenceKickModel createConferenceKickModel(String confId, String eventId, String callId) {
		return new ConferenceKickModel(confId, eventId, callId);
	}

	/**
	 * Kick calls this once per handled dialog, and that one instance issues its three channel
	 * commands.
	 */
	public FSManager createFSManager() {
		return new FSManager();
	}
}
