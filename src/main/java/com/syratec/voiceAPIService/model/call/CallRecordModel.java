/*
 * Starts recording a call on its media server. getView checks the request map and loads the call's
 * dialog row by call id. It then resolves the call's domain and builds two commands that go out in
 * one runFSThreadMultiLine call to the dialog's ipv4 address. The first is a uuid_setvar_multi
 * that sets the recording options and a RECORD_COMMENT query string; the second is uuid_record
 * start, so the variables are on the channel before recording begins. Domain feature flags and
 * ConfManager settings decide which optional variables are added, and the media server's reply
 * picks a 200 or 500 view.
 */
package com.syratec.voiceAPIService.model.call;

import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigDomainTable;
import com.syratec.voiceAPIService.db.tables.ConfigFeatureTable;
import com.syratec.voiceAPIService.db.tables.ConfigStationTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.ConfManager;
import com.syratec.voiceAPIService.manager.FEEnvManager;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.net.URLEncoder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallRecordModel {
	private String callid;
	/**
	 * eventId is placed into both the file path and RECORD_COMMENT, so getView screens it for the
	 * separators those strings use.
	 */
	private String eventId;

	FSManager fsm = new FSManager();
	static Logger log = LoggerFactory.getLogger(CallRecordModel.class);

	public CallRecordModel() {

	}

	public CallRecordModel(String callid, String eventId) {
		this.callid = callid;
		this.eventId = eventId;
	}

	public void setCallid(String callid) {
		this.callid = callid;
	}

	public String getCallid() {
		return callid;
	}

	/**
	 * Reads these keys from data: file (required), recMaxSilence, recMaxInitialSilence, vccUrl,
	 * vccRecordInfo, recordInG711Stereo, recordInG711StereoSwap, recordInG711 and recMaxTime.
	 */
	public ViewInterface getView(Map<String,String> data) throws Exception {

		if (null == callid) {
			log.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"CallRecordModelCanNotFindCallId", "Cannot find the call id in call record api");
		}

		if (Objects.isNull(data.get("file")) || data.get("file").isEmpty()) {			
			FEManager.instance().throwExceptionModel(
					Level.WARN, 404, "CallRecordModelCanNotFindFile",
					"Cannot find the file param in call record api");
		}
		// The banned characters are the separators of the built commands: space splits command
		// arguments, ';' splits variables and '|' splits file path fields, and '&' in eventId
		// would split the RECORD_COMMENT pairs. StringUtils.containsAny returns false for null, so
		// absent silence values pass this check.
		if (StringUtils.containsAny(data.get("file"), " ;|\r\n") || StringUtils.containsAny(eventId, " ;|&\r\n")
				|| StringUtils.containsAny(data.get("recMaxSilence"), ";\r\n") || StringUtils.containsAny(data.get("recMaxInitialSilence"), ";\r\n")) {
			FEManager.instance().throwExceptionModel(Level.WARN, 400, "CallRecordModelInvalidParams",
					"Invalid file, event id or silence param in call record api");
		}

		// A dialog row that has no uuid is treated the same as a missing row, because every
		// command is addressed by uuid.
		StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);		
		if (callDialog == null || callDialog.getUuid() == null) return new ResponseView(500,"Error getting the uuid for the callid", callid);

		// The domain is looked up by domain uid first. Station user, station number and number
		// lookups on the SIP to-user follow, and each runs only while the domain is still null and
		// the to-user is neither empty nor "0".
		ConfigDomain domain = ConfigDomainTable.instance().get(callDialog.getDomainUid());
		//If domain is not found fall back to lookups by the SIP to-user
		if(domain == null && callDialog.getSipToUser() != null && !callDialog.getSipToUser().isEmpty() && !callDialog.getSipToUser().contentEquals("0"))
			domain = ConfigDomainTable.instance().getByStationUser(callDialog.getSipToUser());	

		if(domain == null && callDialog.getSipToUser() != null && !callDialog.getSipToUser().isEmpty() && !callDialog.getSipToUser().contentEquals("0"))
			domain = ConfigDomainTable.instance().getByStationNumber(callDialog.getSipToUser());			

		if(domain == null && callDialog.getSipToUser() != null && !callDialog.getSipToUser().isEmpty() && !callDialog.getSipToUser().contentEquals("0"))
			domain = ConfigDomainTable.instance().getByNumber(callDialog.getSipToUser());

		// A null domain is accepted when the request brings its own vccUrl. The code then goes on
		// without a domain, because the domain is only needed to derive a vccUrl.
		if(domain == null && (Objects.isNull(data.get("vccUrl")) || data.get("vccUrl").isEmpty() || data.get("vccUrl").contentEquals("0"))) {
			log.warn("Error getting domain for the callId:"+ callDialog.getCallId());			
			return new ResponseView(500,"Error getting the vccUrl for the callid", callid);
		}  
		log.debug(String.valueOf(domain));

		String uuid = callDialog.getUuid();		
		log.debug("CallRecordModel getView() DB  replied with uuid:" + uuid);

		/*save vccRecordInfo if present*/
		if (data.get("vccRecordInfo") != null && !(data.get("vccRecordInfo").isEmpty())) {
			log.debug("vccRecordInfo in call record api:" + data.get("vccRecordInfo"));
			StateDialogTable.getInstance().updateVccRecordInfo(uuid, data.get("vccRecordInfo"));
		}

		ArrayList<String> enabledFeatures = ConfigFeatureTable.getInstance().getEnabledFeatures(callDialog.getDomainUid());
		
		// The leading space separates the uuid from the first variable in the final command.
		String  channelVariables = " ";		
		// For file "a.wav" and eventId "e1" the path is "a.wav|event_id=e1|backend_api=record".
		// The same value is used for RECORD_FILE, for playfile in the comment and as the
		// uuid_record target.
		String filePath = data.get("file") + "|event_id="+ eventId+"|backend_api=record";		
		channelVariables = channelVariables + "RECORD_FILE=" + filePath;		
		// Sets '|' as the playback delimiter, the same character that separates the fields
		// appended to the file path.
		channelVariables = channelVariables + ";playback_delimiter=|";
		
		// When no value is given, 0 is written instead of leaving the variable out, so a value
		// left on the channel by an earlier request is overwritten.
		if (StringUtils.isNotEmpty(data.get("recMaxSilence"))) {
			log.debug("recMaxSilence in call record api:" + data.get("recMaxSilence"));
			channelVariables = channelVariables + ";RECORD_FINAL_TIMEOUT_MS=" + data.get("recMaxSilence");
		} else {
			log.debug("Clearing recMaxSilence in call record api for the uuid:" + uuid);
			channelVariables = channelVariables + ";RECORD_FINAL_TIMEOUT_MS=0";
		}

		if (StringUtils.isNotEmpty(data.get("recMaxInitialSilence"))) {
			log.debug("recMaxInitialSilence in call record api:" + data.get("recMaxInitialSilence"));
			channelVariables = channelVariables + ";RECORD_INITIAL_TIMEOUT_MS=" + data.get("recMaxInitialSilence");
		} else {
			log.debug("Clearing recMaxInitialSilence in call record api for the uuid:" + uuid);
			channelVariables = channelVariables + ";RECORD_INITIAL_TIMEOUT_MS=0";
		}

		// The silence threshold is added only when at least one silence timeout was supplied and
		// the domain has CUSTOM_SILENCE_THRESHOLD enabled. If neither timeout is given, the
		// threshold is written as -1.
		if (StringUtils.isNotEmpty(data.get("recMaxInitialSilence")) || 
			StringUtils.isNotEmpty(data.get("recMaxSilence"))){
			/*
			 * Add RECORD_SILENCE_THRESHOLD only if RECORD_INITIAL_TIMEOUT_MS OR
			 * RECORD_FINAL_TIMEOUT_MS is present (present in the record API body payload).
			 */
			boolean featureEnabled = false;
            // A blank domain uid leaves the feature disabled without querying the feature table.
            if(StringUtils.isNotBlank(callDialog.getDomainUid()))                     
            	featureEnabled =ConfigFeatureTable.getInstance().isFeatureEnabled(callDialog.getDomainUid(), "CUSTOM_SILENCE_THRESHOLD");
         
         log.info("Feature: "+"CUSTOM_SILENCE_THRESHOLD"+" is "+(featureEnabled ? "enabled":"disabled"));

         if (featureEnabled) {	
            log.debug("Adding RECORD_SILENCE_THRESHOLD for uuid: " + uuid);
            channelVariables = channelVariables + ";RECORD_SILENCE_THRESHOLD="+ ConfManager.instance().getFsRecordSilenceThreshold();
         }
		} else {
			log.debug("Clearing RECORD_SILENCE_THRESHOLD for uuid: " + uuid);
			channelVariables = channelVariables + ";RECORD_SILENCE_THRESHOLD=-1";
		}			

		if (enabledFeatures.contains("RECORD_ADAPT_TO_PTIME")) {
			channelVariables = channelVariables + ";record_adapt_to_ptime=true";
		} else {
			channelVariables = channelVariables + ";record_adapt_to_ptime=false";
		}

		if (enabledFeatures.contains("RECORD_REPLACE_BAD_FRAMES_WITH_SILENCE")) {
			channelVariables = channelVariables + ";record_replace_bad_frame_with_silence=true";
		}
		
		// Only a null or empty vccUrl is replaced by the domain-derived URL; any other supplied
		// value is used as given.
		String vccUrl = data.get("vccUrl");
		if (Objects.isNull(vccUrl) || vccUrl.isEmpty()) {			
			vccUrl =  FEEnvManager.instance().getVccUrl(domain);			
		}		
		String userUid = callDialog.getUserUid();
		if(Objects.isNull(userUid)) { userUid=""; }
		
		// vccUrl and filePath are URL-encoded because they can hold '&', '=' or '|' characters
		// that would break the '&'-separated pairs. The other values go in unencoded, and conf_id
		// is always empty.
		String recordComment = String.format("user_id=%s&conf_id=&event_id=%s&vcc_url=%s&name=RECORD_DONE&uuid=%s&callId=%s&playfile=%s", 
				userUid, this.eventId, URLEncoder.encode(vccUrl, "UTF-8"), uuid, 
				callDialog.getCallId(), URLEncoder.encode(filePath, "UTF-8"));				

		// Length control applies only when the file path does not contain "echo_call", the domain
		// has RECORDING_LENGTH_CONTROL enabled, and the SIP to-user is a station.
		if (!filePath.contains("echo_call") && 
			ConfigFeatureTable.getInstance().isFeatureEnabled(callDialog.getDomainUid(), 
					"RECORDING_LENGTH_CONTROL")) {
			if (ConfigStationTable.instance().isStation(callDialog.getSipToUser())) {
				log.debug("Feature RECORDING_LENGTH_CONTROL_FEATURE is enabled, setting " +
							"recordStartEpochTime for callId: " + callDialog.getCallId());
				// The start time is in epoch milliseconds and is taken as this command is built,
				// just before it is sent.
				String recordStartEpochTime = String.valueOf(Instant.now().toEpochMilli());				
				recordComment += String.format("&recordStartEpochTime=%s", recordStartEpochTime);
				recordComment += String.format("&recordMinDurForLengthControl=%s", 
						ConfManager.instance().getFsRecordMinDurForLengthControl());
			} else {
				log.info("Not applying RECORDING_LENGTH_CONTROL_FEATURE, could be echo call OR call record not on agent " +
							"channel " + callDialog.getCallId());
			}
		}
				
		// The comment is tagged POP when the dialog's region counts as outside or the data center
		// type is not 1. Otherwise it is tagged DC.
		if (FEManager.instance().isOutsideRequest(callDialog.getRegion()) ||
				ConfManager.instance().getDataCenterType() != 1) {			
			recordComment += "&RECORD_REGION=POP";
		} else {
			recordComment += "&RECORD_REGION=DC";
		}
		// Stereo takes precedence over stereo swap. Both write RECORD_STEREO=true into the
		// comment, and only the channel variable tells them apart.
		if (data.get("recordInG711Stereo") != null && !(data.get("recordInG711Stereo").isEmpty())) {
			log.debug("Setting RECORD_STEREO in call record api for the callid:" + callDialog.getCallId());
			channelVariables = channelVariables + ";RECORD_STEREO=true";
			recordComment = recordComment + "&RECORD_STEREO=true";
		} else if (data.get("recordInG711StereoSwap") != null && !(data.get("recordInG711StereoSwap").isEmpty())) {					
			log.debug("Setting RECORD_STEREO_SWAP in call record api for the callid:" + callDialog.getCallId());
			channelVariables = channelVariables + ";RECORD_STEREO_SWAP=true";
			recordComment = recordComment + "&RECORD_STEREO=true";
		} else {
			log.debug("resetting RECORD_STEREO in call record api for the callid:" + callDialog.getCallId());
			channelVariables = channelVariables + ";RECORD_STEREO=false";
			recordComment = recordComment + "&RECORD_STEREO=false";
		}
		// recordInG711 only affects the comment; no channel variable is set for it.
		if (data.get("recordInG711") != null && !(data.get("recordInG711").isEmpty())) {
			log.debug("recordInG711 in call record api:" + data.get("recordInG711"));
			recordComment = recordComment + "&RECORD_IN_G711=true";
		} else {
			recordComment = recordComment + "&RECORD_IN_G711=false";
		}

		if (enabledFeatures.contains("PROCESS_EMPTY_RECORDING_FILES")) {
			channelVariables = channelVariables + ";record_processing_empty_files=true";
			recordComment = recordComment + "&RECORD_EMPTY=true";
		}	
		
		// RECORD_COMMENT is the last variable, and its text is sent unquoted after the
		// ';'-separated list.
		channelVariables = channelVariables + ";RECORD_COMMENT=" + recordComment;		
		List<String> commandLines = new ArrayList<>();
		// The result looks like "uuid_setvar_multi U
		// RECORD_FILE=a.wav|event_id=e1|backend_api=record;playback_delimiter=|;RECORD_FINAL_TIMEOUT_MS=0;...;RECORD_COMMENT=user_id=...".
		String cmd = "uuid_setvar_multi " + uuid + channelVariables;
		commandLines.add(cmd);

		cmd = "uuid_record " + uuid + " " + "start " + filePath;

		// A recMaxTime that is absent, empty or "0" leaves uuid_record without a time limit.
		if (Objects.nonNull(data.get("recMaxTime")) && (!data.get("recMaxTime").isEmpty()) &&
				(!data.get("recMaxTime").contentEquals("0"))){
			log.debug("recMaxTime:" + (data.get("recMaxTime")));
			log.debug("getRecordExtraSecs:" +
					(ConfManager.instance().getRecordExtraSecs()));
			// The limit adds the configured extra seconds, so recMaxTime "30" with 5 extra seconds
			// gives "uuid_record U start a.wav|... 35". A non-numeric value makes Integer.parseInt
			// throw NumberFormatException.
			int limit = Integer.parseInt(data.get("recMaxTime"))
					+ ConfManager.instance().getRecordExtraSecs();
			cmd = cmd + " " + limit;
			log.debug("recMaxTime in call record api:" + limit);
		} 
		commandLines.add(cmd);	

		String ret = fsm.runFSThreadMultiLine(commandLines, callDialog.getIpv4(), null);
		// A "-ERR" anywhere in the combined reply gives 500. A blank reply counts as success.
		if (StringUtils.isNotBlank(ret) && ret.contains("-ERR"))
			return new ResponseView(500, "Record request failed", 
					"Error response from FS");
		else
			return new ResponseView(200, "Sent ESL request", "ESL request sent");
	}
}
