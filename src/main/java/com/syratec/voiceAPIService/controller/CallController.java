/*
 * Exposes the call-control REST endpoints: bridging, tones, music on hold, text to speech, file
 * playback, speech recognition, input timers, silence detection, recording, accept, answer,
 * hangup, AI connect and hangup, variable setting, VCC URL updates, media stop, login tones,
 * station moves and a lookup of a call's dialog row. All handlers except the lookup follow one
 * path. Each tags the request thread's logging context with the call id and gets a fresh model
 * from its create* factory. It calls that model's getView with the request body or with nothing,
 * casts the result to ResponseView and serializes it through the FEManager singleton. The
 * controller keeps no call state of its own, and every factory call builds a new model instance.
 */
package com.syratec.voiceAPIService.controller;

import com.syratec.voiceAPIService.common.IWRCallData;
import com.syratec.voiceAPIService.common.TrackExecutionTime;
import com.syratec.voiceAPIService.db.exception.NVoipRuntimeException;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.model.call.CallAcceptModel;
import com.syratec.voiceAPIService.model.call.CallAnswerModel;
import com.syratec.voiceAPIService.model.call.CallBreakBridgeModel;
import com.syratec.voiceAPIService.model.call.callbridgemodel.CallBridgeModel;
import com.syratec.voiceAPIService.model.call.CallConnectToAIModel;
import com.syratec.voiceAPIService.model.call.CallDetectSilenceModel;
import com.syratec.voiceAPIService.model.call.CallHangupAIModel;
import com.syratec.voiceAPIService.model.call.CallHangupModel;
import com.syratec.voiceAPIService.model.call.CallMoveModel;
import com.syratec.voiceAPIService.model.call.CallPausePlayModel;
import com.syratec.voiceAPIService.model.call.CallPlayAndHangupModel;
import com.syratec.voiceAPIService.model.call.CallPlayAndRecgModel;
import com.syratec.voiceAPIService.model.call.CallPlayLoginTonesModel;
import com.syratec.voiceAPIService.model.call.CallPlayModel;
import com.syratec.voiceAPIService.model.call.CallPlayTTSModel;
import com.syratec.voiceAPIService.model.call.CallPlayToneModel;
import com.syratec.voiceAPIService.model.call.CallRecordModel;
import com.syratec.voiceAPIService.model.call.CallResumePlayModel;
import com.syratec.voiceAPIService.model.call.CallSetVariablesModel;
import com.syratec.voiceAPIService.model.call.CallStartInputTimersModel;
import com.syratec.voiceAPIService.model.call.CallStartMOHModel;
import com.syratec.voiceAPIService.model.call.CallStartRecgModel;
import com.syratec.voiceAPIService.model.call.CallStopDetectSilenceModel;
import com.syratec.voiceAPIService.model.call.CallStopMOHModel;
import com.syratec.voiceAPIService.model.call.CallStopMediaModel;
import com.syratec.voiceAPIService.model.call.CallStopPlayModel;
import com.syratec.voiceAPIService.model.call.CallStopPlayTTSModel;
import com.syratec.voiceAPIService.model.call.CallStopPlayToneModel;
import com.syratec.voiceAPIService.model.call.CallStopRecgModel;
import com.syratec.voiceAPIService.model.call.CallStopRecordModel;
import com.syratec.voiceAPIService.model.call.CallUpdateVccUrlModel;
import com.syratec.voiceAPIService.model.call.GetCallModel;
import com.syratec.voiceAPIService.view.ResponseView;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/*
 *
 * call related apis like bridgeAndRecord, breakBridge, play, pause/resume play, stopPlay etc
 * call model will manage all tasks related to these calls, call the FS for actions etc
 */

@SwaggerDefinition(tags = {
		@Tag(name = "call") })
@Controller
public class CallController extends BaseController {
	// One logger for the whole class. Only bridge, bridgeAndRecord and playLoginTones write debug
	// lines through it. The other handlers rely on the MDC tag so that log lines written elsewhere
	// during the request carry the call id.
	private static final Logger logger = LoggerFactory.getLogger(CallController.class);
	// Base of the long form of each route. Each mapping also lists a short form starting at
	// "call/". Spring adds a leading slash to patterns that lack one, so /rs/svc/call/X/... and
	// /call/X/... reach the same handler. Changing this constant moves only the long forms.
	private static final String CALL_PREFIX = "/rs/svc/call";

	
	// Joins the channel of callid with the channel of toCallid. The ":.+" on both id segments lets
	// an id contain dots. Without it, Spring's suffix-pattern matching can treat the text after
	// the last dot as a file extension and shorten the id. The body is optional, so a request with
	// no body still reaches this method.
	@ApiOperation(value = "build bridge between 2 channels")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "successfully build bridge"),
			@ApiResponse(code = 401, message = "It is not authorized to build bridge") })
	@TrackExecutionTime
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/event/{eventId}/bridge/{toCallid:.+}",
			"call/{callid:.+}/event/{eventId}/bridge/{toCallid:.+}" }, method = RequestMethod.PUT)
	@ResponseBody
	public String bridge(@PathVariable(value = "callid") final String callid,
			@PathVariable(value = "eventId") final String eventId,
			@PathVariable(value = "toCallid") final String toCallid,
			@RequestBody(required = false) final Map<String, String> data) throws Exception {
		// MDC is thread-bound, so this tags every later log line written by the request thread.
		// For example, callid "c1.2" gives "|callId:c1.2". Each handler puts the same key again,
		// which replaces whatever an earlier request on a pooled thread left there.
		MDC.put("tid", "|callId:" + callid);
		logger.debug("Bridge call API called with params [callid=" + callid + "][eventId=" + eventId
				+ "][toCallId=" + toCallid + "] ");
		// The last argument is the only difference from the model that bridgeAndRecord builds.
		// Both handlers use the CallBridgeModel type and the same three path values.
		CallBridgeModel model = createBridgeModel(callid, eventId, toCallid, "bridge");
		ResponseView view = (ResponseView) model.getView(null);
		// parseJson turns the view into the response string. @ResponseBody writes that string
		// unchanged, so the JSON shape is whatever FEManager produces for a ResponseView.
		return FEManager.instance().parseJson(view);
	}

	
	// Same route shape as bridge, but here the body is required, so Spring rejects a request
	// without one before this method runs. The map is typed Map<String, Object>, so nested JSON
	// values such as objects, arrays or numbers keep their structure on the way to the model.
	@TrackExecutionTime
	@ApiOperation(value = "bridge and record")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "successfully build bridge and start recording"),
			@ApiResponse(code = 401, message = "It is not authorized to build bridge and record") })
	@RequestMapping(value = {
			CALL_PREFIX + "/{callid:.+}/event/{eventId}/bridgeAndRecord/{toCallid:.+}",
			"call/{callid:.+}/event/{eventId}/bridgeAndRecord/{toCallid:.+}" }, method = RequestMethod.PUT)
	@ResponseBody
	public String bridgeAndRecord(@PathVariable(value = "callid") final String callid,
			@PathVariable(value = "eventId") final String eventId,
			@PathVariable(value = "toCallid") final String toCallid,
			@RequestBody(required = true) final Map<String, Object> data) throws Exception {
		MDC.put("tid", "|callId:" + callid);
		logger.debug("Bridge call and record API called with params [callid=" + callid + "][eventId=" + eventId
				+ "][toCallId=" + toCallid + "] ");
		CallBridgeModel model = createBridgeModel(callid, eventId, toCallid, "bridgeAndRecord");
		// The whole map is forwarded as received. No key is checked in this class, so validating
		// its contents is left to getView.
		ResponseView view = (ResponseView) model.getView(data);
		return FEManager.instance().parseJson(view);
	}


	// Takes no request body. The model is driven only by the three path values, and getView is
	// called with no arguments.
	@ApiOperation(value = "break bridge between channels after the call")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/event/{eventId}/breakBridge/{toCallid:.+}",
			"call/{callid:.+}/event/{eventId}/breakBridge/{toCallid:.+}" }, method = RequestMethod.PUT)
	@TrackExecutionTime
	@ResponseBody
	public String breakBridge(@PathVariable(value = "callid") final String callid,
			@PathVariable(value = "eventId") final String eventId,
			@PathVariable(value = "toCallid") final String toCallid) throws Exception {
		MDC.put("tid", "|callId:" + callid);
		CallBreakBridgeModel model = createBreakBridgeModel(callid, eventId, toCallid);
		ResponseView view = (ResponseView) model.getView();
		return FEManager.instance().parseJson(view);
	}


	// The body is required by the @RequestBody default and bound as Map<String, String>. A flat
	// JSON object with scalar values binds. A value that is a nested object or array fails during
	// binding, before this method runs.
	@TrackExecutionTime
	@ApiOperation(value = "play tone")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/event/{eventId}/playTone",
			"call/{callid:.+}/event/{eventId}/playTone" }, method = RequestMethod.PUT)
	@ResponseBody
	public String playTone(@PathVariable(value = "callid") final String callid,
			@PathVariable(value = "eventId") final String eventId, @RequestBody Map<String, String> data)
			throws Exception {
		MDC.put("tid", "|callId:" + callid);
		CallPlayToneModel model = createPlayToneModel(callid, eventId);
		// The cast assumes getView returns a ResponseView. Any other runtime type raises
		// ClassCastException, which this handler does not catch.
		ResponseView view = (ResponseView) model.getView(data);
		return FEManager.instance().parseJson(view);
	}


	// Mirrors playTone with a stop model. The body is required here as well, so a caller with
	// nothing to send must still send at least an empty JSON object, which binds to an empty map.
	@ApiOperation(value = "stop play tone")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/event/{eventId}/stopPlayTone",
			"call/{callid:.+}/event/{eventId}/stopPlayTone" }, method = RequestMethod.PUT)
	@TrackExecutionTime
	@ResponseBody
	public String stopPlayTone(@PathVariable(value = "callid") final String callid,
			@PathVariable(value = "eventId") final String eventId, @RequestBody Map<String, String> data)
			throws Exception {
		MDC.put("tid", "|callId:" + callid);
		CallStopPlayToneModel model = createStopPlayToneModel(callid, eventId);
		ResponseView view = (ResponseView) model.getView(data);
		return FEManager.instance().parseJson(view);
	}


	// Starts music on hold. The required flat body is handed unchanged to the model, and no
	// default is filled in here when a key is absent.
	@ApiOperation(value = "start music on hold")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/event/{eventId}/startMoh",
			"call/{callid:.+}/event/{eventId}/startMoh" }, method = RequestMethod.PUT)
	@TrackExecutionTime
	@ResponseBody
	public String startMoh(@PathVariable(value = "callid") final String callid,
			@PathVariable(value = "eventId") final String eventId, @RequestBody Map<String, String> data)
			throws Exception {
		MDC.put("tid", "|callId:" + callid);
		CallStartMOHModel model = createStartMOHModel(callid, eventId);
		ResponseView view = (ResponseView) model.getView(data);
		return FEManager.instance().parseJson(view);
	}


	// Stop counterpart of startMoh with the same route shape and body rule. The controller does
	// not check that music on hold was started first, since it keeps no per-call state.
	@ApiOperation(value = "stop music on hold")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/event/{eventId}/stopMoh",
			"call/{callid:.+}/event/{eventId}/stopMoh" }, method = RequestMethod.PUT)
	@TrackExecutionTime
	@ResponseBody
	public String stopMoh(@PathVariable(value = "callid") final String callid,
			@PathVariable(value = "eventId") final String eventId, @RequestBody Map<String, String> data)
			throws Exception {
		MDC.put("tid", "|callId:" + callid);
		CallStopMOHModel model = createStopMOHModel(callid, eventId);
		ResponseView view = (ResponseView) model.getView(data);
		return FEManager.instance().parseJson(view);
	}


	// Casts and serializes in a single expression. The result matches the handlers that first
	// store the view in a local variable.
	@ApiOperation(value = "start text to speech")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/event/{eventId}/playTTS",
			"call/{callid:.+}/event/{eventId}/playTTS" }, method = RequestMethod.PUT)
	@TrackExecutionTime
	@ResponseBody
	public String playTTS(@PathVariable(value = "callid") final String callid,
			@PathVariable(value = "eventId") final String eventId, @RequestBody Map<String, String> data)
			throws Exception {
		MDC.put("tid", "|callId:" + callid);
		CallPlayTTSModel model = createPlayTTSModel(callid, eventId);
		return FEManager.instance().parseJson((ResponseView) model.getView(data));
	}


	// No @RequestBody parameter, so Spring never reads a body for this mapping. A request may omit
	// one, and any body that is sent is ignored.
	@ApiOperation(value = "stop text to speech")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/event/{eventId}/stopPlayTTS",
			"call/{callid:.+}/event/{eventId}/stopPlayTTS" }, method = RequestMethod.PUT)
	@TrackExecutionTime
	@ResponseBody
	public String stopPlayTTS(@PathVariable(value = "callid") final String callid,
			@PathVariable(value = "eventId") final String eventId) throws Exception {
		MDC.put("tid", "|callId:" + callid);
		CallStopPlayTTSModel model = createStopPlayTTSModel(callid, eventId);
		ResponseView view = (ResponseView) model.getView();
		return FEManager.instance().parseJson(view);
	}


	// Plays a recording. The body is required and flat, and its map is passed unchanged to the
	// play model.
	@TrackExecutionTime
	@ApiOperation(value = "play the recording")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/event/{eventId}/play",
			"call/{callid:.+}/event/{eventId}/play" }, method = RequestMethod.PUT)
	@ResponseBody
	public String play(@PathVariable(value = "callid") final String callid,
			@PathVariable(value = "eventId") final String eventId, @RequestBody Map<String, String> data)
			throws Exception {
		MDC.put("tid", "|callId:" + callid);
		CallPlayModel model = createPlayModel(callid, eventId);
		ResponseView view = (ResponseView) model.getView(data);
		return FEManager.instance().parseJson(view);
	}

	// Pause and resume are separate endpoints with separate models. The controller keeps no record
	// of whether playback is paused, so the order of pausePlay and resumePlay calls is not
	// enforced here.
	@TrackExecutionTime
	@ApiOperation(value = "pause playing recording")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/event/{eventId}/pausePlay",
			"call/{callid:.+}/event/{eventId}/pausePlay" }, method = RequestMethod.PUT)
	@ResponseBody
	public String pausePlay(@PathVariable(value = "callid") final String callid,
			@PathVariable(value = "eventId") final String eventId, @RequestBody Map<String, String> data)
			throws Exception {
		MDC.put("tid", "|callId:" + callid);
		CallPausePlayModel model = createPausePlayModel(callid, eventId);
		ResponseView view = (ResponseView) model.getView(data);
		return FEManager.instance().parseJson(view);
	}


	// Builds its own model type rather than reusing the pause model. The same required flat body
	// rule applies.
	@TrackExecutionTime
	@ApiOperation(value = "resume playing recording")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/event/{eventId}/resumePlay",
			"call/{callid:.+}/event/{eventId}/resumePlay" }, method = RequestMethod.PUT)
	@ResponseBody
	public String resumePlay(@PathVariable(value = "callid") final String callid,
			@PathVariable(value = "eventId") final String eventId, @RequestBody Map<String, String> data)
			throws Exception {
		MDC.put("tid", "|callId:" + callid);
		CallResumePlayModel model = createResumePlayModel(callid, eventId);
		ResponseView view = (ResponseView) model.getView(data);
		return FEManager.instance().parseJson(view);
	}


	// Stops playback of an audio file. The body is still required even though the stop operation
	// is driven by the path ids.
	@TrackExecutionTime
	@ApiOperation(value = "stop playing an audio file")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/event/{eventId}/stopPlay",
			"call/{callid:.+}/event/{eventId}/stopPlay" }, method = RequestMethod.PUT)
	@ResponseBody
	public String stopPlay(@PathVariable(value = "callid") final String callid,
			@PathVariable(value = "eventId") final String eventId, @RequestBody Map<String, String> data)
			throws Exception {
		MDC.put("tid", "|callId:" + callid);
		CallStopPlayModel model = createStopPlayModel(callid, eventId);
		ResponseView view = (ResponseView) model.getView(data);
		return FEManager.instance().parseJson(view);
	}

	
	// The body is bound as Map<String, Object>, unlike the playback handlers, so nested values
	// pass to the recognition model without being flattened to strings.
	@TrackExecutionTime
	@ApiOperation(value = "turn on automatic speech recognition mode")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/event/{eventId}/startRecg",
			"call/{callid:.+}/event/{eventId}/startRecg" }, method = RequestMethod.PUT)
	@ResponseBody
	public String startRecg(@PathVariable(value = "callid") final String callid,
			@PathVariable(value = "eventId") final String eventId,
			@RequestBody final Map<String, Object> data) throws Exception {
		MDC.put("tid", "|callId:" + callid);
		CallStartRecgModel model = createStartRecgModel( callid, eventId);
		ResponseView view = (ResponseView) model.getView(data);
		return FEManager.instance().parseJson(view);
	}


	// Combines playback with recognition in one model. Like startRecg, it takes a required map
	// whose values may be nested.
	@TrackExecutionTime
	@ApiOperation(value = "turn on automatic speech recognition mode and play recording")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/event/{eventId}/playAndRecg",
			"call/{callid:.+}/event/{eventId}/playAndRecg" }, method = RequestMethod.PUT)
	@ResponseBody
	public String playAndRecg(@PathVariable(value = "callid") final String callid,
			@PathVariable(value = "eventId") final String eventId, @RequestBody Map<String, Object> data) throws Exception {
		MDC.put("tid", "|callId:" + callid);
		CallPlayAndRecgModel model = createPlayAndRecgModel(callid, eventId);
		ResponseView view = (ResponseView) model.getView(data);
		return FEManager.instance().parseJson(view);
	}

	
	// No body is read. The stop model is built from the call id and event id only.
	@TrackExecutionTime
	@ApiOperation(value = "turn off automatic speech recognition mode")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/event/{eventId}/stopRecg",
			"call/{callid:.+}/event/{eventId}/stopRecg" }, method = RequestMethod.PUT)
	@ResponseBody
	public String stopRecg(@PathVariable(value = "callid") final String callid,
			@PathVariable(value = "eventId") final String eventId) throws Exception {
		MDC.put("tid", "|callId:" + callid);
		CallStopRecgModel model = createStopRecgModel( callid, eventId);
		ResponseView view = (ResponseView) model.getView();
		return FEManager.instance().parseJson(view);
	}


	
	// No body is read, so the model gets only the two path values and getView is called with no
	// arguments.
	@TrackExecutionTime
	@ApiOperation(value = "start input timers for silence detection")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/event/{eventId}/startInputTimers",
			"call/{callid:.+}/event/{eventId}/startInputTimers" }, method = RequestMethod.PUT)
	@ResponseBody
	public String startInputTimers(@PathVariable(value = "callid") final String callid,
			@PathVariable(value = "eventId") final String eventId) throws Exception {
		MDC.put("tid", "|callId:" + callid);
		CallStartInputTimersModel model = createStartInputTimersModel( callid, eventId);
		ResponseView view = (ResponseView) model.getView();
		return FEManager.instance().parseJson(view);
	}

	
	// The body is optional. When a request has none, data is null and getView is called with null
	// rather than an empty map.
	@TrackExecutionTime
	@ApiOperation(value = "accept call")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/event/{eventId}/accept", "call/{callid:.+}/event/{eventId}/accept" }, method = RequestMethod.PUT)
	@ResponseBody
	public String accept(@PathVariable(value = "callid") final String callid,
			@PathVariable(value = "eventId") final String eventId, @RequestBody(required = false) final Map<String, String> data)
			throws Exception {
		MDC.put("tid", "|callId:" + callid);
		CallAcceptModel model = createAcceptModel(callid, eventId);
		ResponseView view = (ResponseView) model.getView(data);
		return FEManager.instance().parseJson(view);
	}


   	// Same shape as accept but uses an answer model. The optional body means data may be null when
   	// it reaches getView.
   	@TrackExecutionTime
	@ApiOperation(value = "answer the call")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/event/{eventId}/answer", "call/{callid:.+}/event/{eventId}/answer" }, method = RequestMethod.PUT)
	@ResponseBody
	public String answer(@PathVariable(value = "callid") final String callid,
									  @PathVariable(value = "eventId") final String eventId, @RequestBody(required = false) final Map<String, String> data)
			throws Exception {
	MDC.put("tid", "|callId:" + callid);
	CallAnswerModel model = createAnswerModel(callid, eventId);
	ResponseView view = (ResponseView) model.getView(data);
	return FEManager.instance().parseJson(view);
}



	// Declares no checked exceptions, unlike most handlers. Any Exception thrown by getView or
	// parseJson is rethrown as NVoipRuntimeException with code 500 and the original message. Only
	// the message is passed on, not the exception object itself.
	@TrackExecutionTime
	@ApiOperation(value = "hangup the call")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/event/{eventId}/hangup", "call/{callid:.+}/event/{eventId}/hangup" }, method = RequestMethod.PUT)
	@ResponseBody
	public String hangup(@PathVariable(value = "callid") final String callid, @PathVariable(value = "eventId") final String eventId,
			@RequestBody(required = false) final Map<String, String> data) {
		MDC.put("tid", "|callId:" + callid);
		// Model creation and the MDC put sit outside the try. An unchecked exception from the
		// constructor therefore propagates as it is and is not converted to the 500 exception.
		CallHangupModel model = createHangupModel( callid, eventId);
		try {
			ResponseView view = (ResponseView) model.getView(data);
			return FEManager.instance().parseJson(view);
		} catch (Exception e) {
			// For example, if getView throws an exception whose message is "timeout", the caller
			// sees NVoipRuntimeException(500, "timeout"). A null message is passed through as
			// null. How this becomes an HTTP response is decided outside this class.
			throw new NVoipRuntimeException(500L, e.getMessage());
		}
	}

   // Uses the same wrapping as hangup. The optional body is a Map<String, Object>, so nested
   // values reach the model unchanged, and data is null when no body is sent.
   @TrackExecutionTime
	@ApiOperation(value = "accept outbound call with ai")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/event/{eventId}/connectToAI", "call/{callid:.+}/event/{eventId}/connectToAI" }, method = RequestMethod.PUT)
	@ResponseBody
	public String connectToAI(@PathVariable(value = "callid") final String callid,
							  @PathVariable(value = "eventId") final String eventId,
							  @RequestBody(required = false) final Map<String, Object> data) {
		MDC.put("tid", "|callId:" + callid);
		CallConnectToAIModel model = createConnectToAIModel(callid, eventId);
		try {
			ResponseView view = (ResponseView) model.getView(data);
			return FEManager.instance().parseJson(view);
		} catch (Exception e) {
			throw new NVoipRuntimeException(500L, e.getMessage());
		}
	}

	// Same structure as connectToAI with a hangup model. Failures inside the try reach the caller
	// as a 500 NVoipRuntimeException carrying the original message.
	@TrackExecutionTime
	@ApiOperation(value = "hangup call with ai")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/event/{eventId}/hangupAI", "call/{callid:.+}/event/{eventId}/hangupAI" }, method = RequestMethod.PUT)
	@ResponseBody
	public String hangupAI(@PathVariable(value = "callid") final String callid, @PathVariable(value = "eventId") final String eventId,
			@RequestBody(required = false) final Map<String, Object> data) {
		MDC.put("tid", "|callId:" + callid);
		CallHangupAIModel model = createHangupAIModel( callid, eventId);
		try {
			ResponseView view = (ResponseView) model.getView(data);
			return FEManager.instance().parseJson(view);
		} catch (Exception e) {
			throw new NVoipRuntimeException(500L, e.getMessage());
		}
	}

	// Starts recording the call. The body is required and flat, and it is passed unchanged to the
	// record model.
	@TrackExecutionTime
	@ApiOperation(value = "record the call")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/event/{eventId}/record", "call/{callid:.+}/event/{eventId}/record" }, method = RequestMethod.PUT)
	@ResponseBody
	public String record(@PathVariable(value = "callid") final String callid, @PathVariable(value = "eventId") final String eventId,
			@RequestBody Map<String, String> data) throws Exception {
		MDC.put("tid", "|callId:" + callid);

		CallRecordModel model = createRecordModel(callid, eventId);
		ResponseView view = (ResponseView) model.getView(data);
		return FEManager.instance().parseJson(view);
	}

	// Stop counterpart of record. It also requires a flat body, and nothing here checks that a
	// recording was started.
	@TrackExecutionTime
	@ApiOperation(value = "stop recording")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/event/{eventId}/stopRecord", "call/{callid:.+}/event/{eventId}/stopRecord" }, method = RequestMethod.PUT)
	@ResponseBody
	public String stopRecord(@PathVariable(value = "callid") final String callid, @PathVariable(value = "eventId") final String eventId,
			@RequestBody Map<String, String> data) throws Exception {
		MDC.put("tid", "|callId:" + callid);
		CallStopRecordModel model = createStopRecordModel(callid, eventId );
		ResponseView view = (ResponseView) model.getView(data);
		return FEManager.instance().parseJson(view);
	}

	
	// The route has no event segment, so the model is built from the call id alone. The required
	// body is a flat string map handed whole to the model.
	@TrackExecutionTime
	@ApiOperation(value = "set variables in freeswitch")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/setVariables", "call/{callid:.+}/setVariables" }, method = RequestMethod.PUT)
	@ResponseBody
	public String setVariables(@PathVariable(value = "callid") final String callid, @RequestBody Map<String, String> data) throws Exception {
		MDC.put("tid", "|callId:" + callid);

		CallSetVariablesModel model = createSetVariablesModel( callid);
		ResponseView view = (ResponseView) model.getView(data);
		return FEManager.instance().parseJson(view);
	}

	// Also has no event segment, so the model gets only the call id. The required flat body goes
	// to getView.
	@TrackExecutionTime
	@ApiOperation(value = "play the recording and hangup")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/playAndHangup", "call/{callid:.+}/playAndHangup" }, method = RequestMethod.PUT)
	@ResponseBody
	public String playAndHangup(@PathVariable(value = "callid") final String callid,
			@RequestBody Map<String, String> data) throws Exception {
		MDC.put("tid", "|callId:" + callid);

		CallPlayAndHangupModel model = createPlayAndHangupModel(callid);
		ResponseView view = (ResponseView) model.getView(data);
		return FEManager.instance().parseJson(view);

	}

	// Takes both path ids and a required flat body. The body is the only input the model gets
	// beyond the ids.
	@TrackExecutionTime
	@ApiOperation(value = "update vcc url for the call")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/event/{eventId}/updateVccUrl", "call/{callid:.+}/event/{eventId}/updateVccUrl" }, method = RequestMethod.PUT)
	@ResponseBody
	public String updateVccUrl(@PathVariable(value = "callid") final String callid, @PathVariable(value = "eventId") final String eventId,
			@RequestBody Map<String, String> data) throws Exception {
		MDC.put("tid", "|callId:" + callid);
		CallUpdateVccUrlModel model = createUpdateVccUrlModel(callid, eventId);
		ResponseView view = (ResponseView) model.getView(data);
		return FEManager.instance().parseJson(view);

	}

	// No body is read. The stop model is built from the two path values, and getView is called
	// without arguments.
	@TrackExecutionTime
	@ApiOperation(value = "stop the media played in the call")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/event/{eventId}/stopMedia", "call/{callid:.+}/event/{eventId}/stopMedia" }, method = RequestMethod.PUT)
	@ResponseBody
	public String stopMedia(@PathVariable(value = "callid") final String callid,
			@PathVariable(value = "eventId") final String eventId) throws Exception {
		MDC.put("tid", "|callId:" + callid);
		CallStopMediaModel model = createStopMediaModel(callid, eventId);
		ResponseView view = (ResponseView) model.getView();
		return FEManager.instance().parseJson(view);
	}


	// The only GET route. It reads dialog rows directly instead of building a model, and it
	// returns a GetCallModel built from a found row rather than a ResponseView.
	@TrackExecutionTime
	@ApiOperation(value = "get the userId of the call")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/get", "call/{callid}" }, method = RequestMethod.GET)
	@ResponseBody
	public String getUserUserId(@PathVariable(value = "callid") final String callid) throws Exception {

		// The first lookup treats the path value as the call's own id. A row counts only if its
		// uuid is not blank, and StringUtils.isNotBlank rejects null, empty and whitespace-only
		// values alike.
		StateDialog dialog = StateDialogTable.getInstance().getRowByCallid(callid);
		if(dialog != null  && StringUtils.isNotBlank(dialog.getUuid()))
			return FEManager.instance().parseJson(new GetCallModel(dialog));
		else {
			// The fallback treats the path value as a VCC call id. For example, suppose a row
			// found by callid has uuid "  ". That row is discarded, and if no row matches by VCC
			// call id, the 404 view is returned even though the first lookup found a row. A row
			// found here is accepted without any uuid check.
			dialog = StateDialogTable.getInstance().getRowByVccCallid(callid);

			if(dialog != null)
				return FEManager.instance().parseJson(new GetCallModel(dialog));
		}

		//if not found return 404
		ResponseView view = new ResponseView(404, "Call not found", callid);
		// The 404 is a field in the JSON body. The method returns normally and nothing in this
		// class sets the HTTP status.
		return FEManager.instance().parseJson(view);
	}


	// Besides carrying the @TrackExecutionTime annotation, this handler also times its own work
	// and logs the result.
	@TrackExecutionTime
	@ApiOperation(value = "play the login tones")
	@RequestMapping(value = { CALL_PREFIX +"/{callid:.+}/event/{eventId}/playLoginTones", "call/{callid:.+}/event/{eventId}/playLoginTones" }, method = RequestMethod.PUT)
	@ResponseBody
	public String playLoginTones(@PathVariable(value = "callid") final String callid,
			@PathVariable(value = "eventId") final String eventId) throws Exception {
		// nanoTime is monotonic, so the difference is unaffected by wall-clock changes. The timed
		// window covers model construction and getView but not JSON serialization.
		long startTime = System.nanoTime();
		MDC.put("tid", "|callId:" + callid);
		CallPlayLoginTonesModel model = createPlayLoginTonesModel(callid, eventId);
		ResponseView view = (ResponseView) model.getView();
		long endTime = System.nanoTime();
		// Integer division truncates. For example, 2,750,000 ns logs as 2 ms, and anything under
		// 1,000,000 ns logs as 0.
		logger.debug("playLoginTones API took time in ms:" + ((endTime - startTime) / 1000000));
		return FEManager.instance().parseJson(view);
	}


	// The Java method is named detectSilence while its route segment is startDetectSilence.
	// Callers see only the route. The body is a required map whose values may be nested.
	@TrackExecutionTime
	@ApiOperation(value = "enable detect silence mode")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/event/{eventId}/startDetectSilence",
			"call/{callid:.+}/event/{eventId}/startDetectSilence" }, method = RequestMethod.PUT)
	@ResponseBody
	public String detectSilence(@PathVariable(value = "callid") final String callid,
			@PathVariable(value = "eventId") final String eventId, @RequestBody Map<String, Object> data) throws Exception {
		MDC.put("tid", "|callId:" + callid);
		CallDetectSilenceModel model = createDetectSilenceModel(callid, eventId);
		ResponseView view = (ResponseView) model.getView(data);
		return FEManager.instance().parseJson(view);
	}

	// Counterpart of startDetectSilence. It takes no body, and the model gets only the two path
	// values.
	@TrackExecutionTime
	@ApiOperation(value = "disable detect silence mode")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/event/{eventId}/stopDetectSilence",
			"call/{callid:.+}/event/{eventId}/stopDetectSilence" }, method = RequestMethod.PUT)
	@ResponseBody
	public String stopDetectSilence(@PathVariable(value = "callid") final String callid,
			@PathVariable(value = "eventId") final String eventId) throws Exception {
		MDC.put("tid", "|callId:" + callid);
		CallStopDetectSilenceModel model = createStopDetectSilenceModel(callid, eventId);
		ResponseView view = (ResponseView) model.getView();
		return FEManager.instance().parseJson(view);
	}

	// The body binds to IWRCallData rather than a map, so the message converter maps JSON fields
	// onto that type. It is optional and may reach getView as null.
	@TrackExecutionTime
	@ApiOperation(value = "move the station to other VMS via LB")
	@RequestMapping(value = { CALL_PREFIX + "/{callid:.+}/event/{eventId}/move",
			"call/{callid:.+}/event/{eventId}/move" }, method = RequestMethod.PUT)
	@ResponseBody
	public String move(@PathVariable(value = "callid") final String callid,
			@PathVariable(value = "eventId") final String eventId,
			@RequestBody(required = false) final IWRCallData callData) throws Exception {
		MDC.put("tid", "|callId:" + callid);
		CallMoveModel model = createMoveModel(callid, eventId);
		ResponseView view = (ResponseView) model.getView(callData);
		return FEManager.instance().parseJson(view);
	}

	// Each factory is a public instance method rather than an inline constructor call, so a
	// subclass can override it to supply a different model. Every call builds a new instance, and
	// none is cached between requests.
	public CallDetectSilenceModel createDetectSilenceModel(final String callid, final String eventId) {
		return new CallDetectSilenceModel( callid, eventId);
	}

	public CallStopDetectSilenceModel createStopDetectSilenceModel(String callid, String eventId) {
		return new CallStopDetectSilenceModel( callid, eventId);
	}

	public CallAcceptModel createAcceptModel(final String callid, final String eventId) {
		return new CallAcceptModel(callid, eventId);
	}

	public CallAnswerModel createAnswerModel(final String callid, final String eventId) {
		return new CallAnswerModel(callid, eventId);
	}

	// backendApi is passed through unchanged. The handlers in this class supply "bridge" or
	// "bridgeAndRecord".
	public CallBridgeModel createBridgeModel(final String callid, final String eventId, final String toCallid, final String backendApi) {
		return new CallBridgeModel( callid, eventId, toCallid, backendApi);
	}

	// The only two-id factory that also carries toCallid, matching the three path values of the
	// breakBridge route.
	public CallBreakBridgeModel createBreakBridgeModel( final String callid, final String eventId, final String toCallid) {
		return new CallBreakBridgeModel( callid,  eventId, toCallid);
	}

	public CallPlayToneModel createPlayToneModel( final String callid, final String eventId) {
		return new CallPlayToneModel( callid, eventId);
	}

	public CallStopPlayToneModel createStopPlayToneModel( final String callid, final String eventId) {
		return new CallStopPlayToneModel(callid, eventId);
	}

	public CallStartMOHModel createStartMOHModel(final String callid, final String eventId) {
		return new CallStartMOHModel(callid, eventId);
	}

	public CallStopMOHModel createStopMOHModel(final String callid, final String eventId) {
		return new CallStopMOHModel(callid, eventId);
	}

	public CallPlayTTSModel createPlayTTSModel(final String callid, final String eventId) {
		return new CallPlayTTSModel( callid, eventId);
	}

	public CallStopPlayTTSModel createStopPlayTTSModel(final String  callid, final String eventId) {
		return new CallStopPlayTTSModel( callid, eventId);
	}

	public CallPlayModel createPlayModel( final String callid, final String eventId) {
		return new CallPlayModel(callid, eventId);
	}
	
	public CallPausePlayModel createPausePlayModel( final String callid, final String eventId) {
		return new CallPausePlayModel(callid, eventId);
	}
	
	public CallResumePlayModel createResumePlayModel(final String callid, final String eventId) {
		return new CallResumePlayModel( callid, eventId);
	}
	
	public CallStopPlayModel createStopPlayModel( final String  callid, final String eventId) {
		return new CallStopPlayModel( callid, eventId);
	}

	public CallStartRecgModel createStartRecgModel( final String callid, final String eventId) {
		return new CallStartRecgModel( callid, eventId);
	}

	public CallPlayAndRecgModel createPlayAndRecgModel(final String callid, final String eventId) {
		return new CallPlayAndRecgModel( callid, eventId);
	}

	public CallStopRecgModel createStopRecgModel(final String callid, final String eventId) {
		return new CallStopRecgModel( callid, eventId);
	}

	public CallStartInputTimersModel createStartInputTimersModel( final String callid, final String eventId) {
		return new CallStartInputTimersModel( callid, eventId);
	}

	public CallHangupModel createHangupModel( final String callid, final String eventId) {
		return new CallHangupModel( callid, eventId);
	}

	public CallConnectToAIModel createConnectToAIModel( final String callid, final String eventId) {
		return new CallConnectToAIModel( callid, eventId);
	}

	public CallHangupAIModel createHangupAIModel( final String callid, final String eventId) {
		return new CallHangupAIModel( callid, eventId);
	}

	public CallRecordModel createRecordModel( final String callid, final String eventId) {
		return new CallRecordModel( callid, eventId);
	}

	public CallStopRecordModel createStopRecordModel( final String callid, final String eventId) {
		return new CallStopRecordModel( callid, eventId);
	}

	// Takes only the call id, matching the setVariables route, which has no event segment.
	public CallSetVariablesModel createSetVariablesModel(final String callid) {
		return new CallSetVariablesModel(callid);
	}

	// Package-private, unlike the other factories, so only code in this package can call or
	// override it.
	CallPlayAndHangupModel createPlayAndHangupModel(final String callid) {
		return new CallPlayAndHangupModel(callid);
	}

	public CallUpdateVccUrlModel createUpdateVccUrlModel( final String callid, final String eventId) {
		return new CallUpdateVccUrlModel( callid, eventId);
	}

	public CallStopMediaModel createStopMediaModel( final String callid, final String eventId) {
		return new CallStopMediaModel( callid, eventId);
	}

	public CallPlayLoginTonesModel createPlayLoginTonesModel( final String callid,final String eventId) {
		return new CallPlayLoginTonesModel( callid, eventId);
	}

	public CallMoveModel createMoveModel(String callid, String eventId) {
		return new CallMoveModel(callid, eventId);
	}

	// Builds a new FSManager on each call. Handlers in this class, by contrast, reach FEManager
	// through its instance() accessor.
	public FSManager createFSManager() {
		return new FSManager();
	}
}
