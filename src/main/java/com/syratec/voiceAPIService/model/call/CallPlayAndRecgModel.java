/*
 * Handles a play-and-recognize request for an existing call by checking the request map, finding
 * the call's dialog row and domain, and then either forwarding the request to the call's region or
 * driving the call's FreeSWITCH host itself. For a local call, FSManager sets channel variables
 * and may return a backup file. It then builds an inline dialplan that joins a speech-recognition
 * part and a playback part. The channel is moved onto that dialplan with uuid_transfer, sent over
 * XML-RPC to the host address stored with the call.
 */
package com.syratec.voiceAPIService.model.call;

import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigDomainTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.ConfManager;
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
import org.springframework.http.HttpMethod;

public class CallPlayAndRecgModel {

	private String callid;
	private String eventId;

	FSManager fsm = new FSManager();
	static Logger log = LoggerFactory.getLogger(CallPlayAndRecgModel.class.getName());

	public CallPlayAndRecgModel(String callid, String eventId) {
		this.callid = callid;
		this.eventId = eventId;
	}

	/**
	 * The casts of headers and recgParams are unchecked: the checks above them test only the outer
	 * Map or List type, never the types of the keys, values or list elements.
	 */
	@SuppressWarnings("unchecked")
	public ViewInterface getView(Map<String, Object> data) throws ExceptionView {
		// Each type check runs before its cast, so a value of the wrong type is reported through
		// FEManager as a 404 instead of reaching a cast; a missing (null) value passes every
		// check.
		if (data.get("headers") != null && (!(data.get("headers") instanceof Map<?, ?>))) {
			log.warn("can't parse headers");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStartRecgModelCanNotParseHeaders",
			        "Cannot parse headers in call startRecg api");
		}
		if (data.get("recgParams") != null && (!(data.get("recgParams") instanceof List<?>))) {
			log.warn("can't parse recgParams");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStartRecgModelCanNotParseRecgParams",
			        "Cannot parse recgParams in call startRecg api");
		}

		if (data.get("playEventId") != null && (!(data.get("playEventId") instanceof String))) {
			log.warn("can't parse playEventId");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStartRecgModelCanNotParsePlayEventId",
			        "Cannot parse playEventId in call startRecg api");
		}

		if (data.get("ssml") != null && (!(data.get("ssml") instanceof String))) {
			log.warn("can't parse ssml");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStartRecgModelCanNotParseSSML",
			        "Cannot parse ssml in call startRecg api");
		}

		if (data.get("file") != null && (!(data.get("file") instanceof String))) {
			log.warn("can't parse file");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStartRecgModelCanNotParseFile",
			        "Cannot parse file in call startRecg api");
		}

		Map<String, String> headers = (Map<String, String>) data.get("headers");
		List<Map<String, String>> recgParams = (List<Map<String, String>>) data.get("recgParams");
		String playEventId = (String) data.get("playEventId");
		String ssml = (String) data.get("ssml");
		String file = (String) data.get("file");

		if (callid == null) {
			log.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPlayAndRecgModelCanNotFindCallId",
			        "Cannot find the call id in call playAndRecg api");
		}
		// recgParams may still be null here, so ASRValidation alone decides whether a missing
		// parameter list is accepted.
		if (!ASRValidation.validateRecgParams(recgParams)) {
			log.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPlayAndRecgModelCanNotFindParams",
			        "Insufficient params in call playAndRecg api");
		}
		// At least one of ssml and file must be non-empty; for example ssml "" with file "a.wav"
		// passes, while both null or both "" are rejected.
		if ((ssml == null || ssml.isEmpty()) && (file == null || file.isEmpty())) {
			log.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPlayAndRecgModelCanNotFindSsml",
			        "Cannot find the ssml and file param in call playAndRecg api");
		}

		// A missing dialog row or an empty uuid gives a 500 response carrying the callid, rather
		// than an exception.
		StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
		if ((callDialog == null) || StringUtils.isEmpty(callDialog.getUuid())) {
			return new ResponseView(500, "Error getting the uuid for the callid", callid);
		}

		final String uuid = callDialog.getUuid();
		log.debug("CallPlayAndRecgModel getView() DB replied with uuid:" + uuid);
		// The domain is needed only for its id when forwarding, but it is looked up first, so a
		// missing domain gives a 500 even for a call that would be handled locally.
		ConfigDomain domain = ConfigDomainTable.instance().get(callDialog.getDomainUid());
		if (domain == null) {
			if (log.isWarnEnabled()) {
				log.warn("CallPlayAndRecgModel getView() - domain of uuid " + uuid + "does not exist");
			}
			return new ResponseView(500, "Error getting the domain details for the callid:", callid);
		}
		//forward the request to the call's region when it is set, lies outside this one
		//and the data center type is 1
		if (callDialog.getRegion() != null && FEManager.instance().isOutsideRequest(callDialog.getRegion())
		        && ConfManager.instance().getDataCenterType() == 1) {
			// The whole original request map is forwarded with PUT, and nothing is sent to the
			// local FreeSWITCH host.
			return FEManager.instance().forwardRequestToPop(HttpMethod.PUT, domain.getDomainId(), callDialog.getRegion(),
			        callDialog.getCallId(), data);
		}
		
		String backupFile = fsm.setChanVarsAndGetBackupFile(callDialog.getIpv4(), uuid, callDialog.getDomainUid(), file);
		String dialplan;
		// The two parts are joined with a comma, ASR first and playback second, so recognition is
		// set up before playback starts; a non-blank backup file takes the place of the requested
		// file.
		if (StringUtils.isNotBlank(backupFile)) {
			dialplan = String.format("%s,%s", fsm.makeASRDialplan(eventId, headers, recgParams), 
				fsm.makePlayDialplan(playEventId, ssml, backupFile));
		} else {
			dialplan = String.format("%s,%s", fsm.makeASRDialplan(eventId, headers, recgParams), 
				fsm.makePlayDialplan(playEventId, ssml, file));
		}
		// encodeAppArg is applied to the joined string, so the commas between the apps are encoded
		// together with the rest.
		String cmd = String.format("uuid_transfer %s %s inline", uuid,
			    fsm.encodeAppArg(dialplan));
		// The XML-RPC reply is not inspected, so a 200 is returned as soon as the command has been
		// sent.
		fsm.sendXmlRpc(cmd, callDialog.getIpv4());
		return new ResponseView(200, "Sent ESL request", "ESL request sent");
	}
}
