/*
 * Exercises the call job endpoints, one test per job group: each test creates a call, clears the
 * logs, sends its requests, then compares the exact commands FS1 received and reads back
 * StateDialog columns. Each test ends with error cases: unknown calls, empty fields, and spaces or
 * an encoded semicolon in a value or an event id. Errors are checked in two shapes: a model's
 * ResponseView with its status and error id through assertModelError, or a bare HTTP 500 body
 * through assertModelErrorWrapped. Requests go both with and without the /rs/svc prefix, and they
 * reach the same jobs.
 */
package com.syratec.voiceAPIService.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.syratec.voiceAPIService.support.FreeSwitch;

/** One test a call job: the commands the media server gets, the rows written, one mistake. */
class CallControllerTest extends CallTestSupport {

	/**
	 * Setvar expected right before each broadcast started in a thread, with a 3000 ms timeout; it
	 * precedes the play, playAndHangup, startMoh and playAndRecg broadcasts.
	 */
	private static final String THREAD = "playfile_in_thread=true;playfile_thread_timeout=3000";

	@Test
	void acceptAndAnswer() throws Exception {
		FreeSwitch.channel(FS1, uuid("a@x"));
		// add_sip_dialog registers a@x as an early inbound dialog on the existing channel, so
		// accept acts on a call that is not yet answered.
		assertView(200, dialogCallback("add_sip_dialog", FS1, "a@x", "early", "18005550100", "inbound", ""));
		clearLogs();
		// accept writes state 1 and stores vccCallID, keyed with a different case in the body, as
		// the vccCallId column.
		assertView(200, put("/call/a@x/event/e1/accept", "{\"vccCallID\":\"v1\",\"vccUrl\":\"http://127.0.0.1:9090/v1/\"}"));
		assertEquals("1", column("state", uuid("a@x")));
		assertEquals("v1", column("vccCallId", uuid("a@x")));
		assertView(200, put("/rs/svc/call/a@x/event/e2/answer", null));
		// accept and answer together send these four commands; the vccUrl given to accept reaches
		// the leg as vcc_url before the answer.
		assertEquals(List.of("uuid_getvar ID-a current_application", "uuid_setvar_multi ID-a vcc_url=http://127.0.0.1:9090/v1/",
				"uuid_break ID-a all", "uuid_answer ID-a"), log(FS1));
		// An unknown call id gives 500 with the id echoed in responseMessage.
		assertEquals("nosuch", assertView(500, put("/call/nosuch/event/e1/answer", null)).path("responseMessage").asText());
		// A semicolon in the vccUrl path is rejected with 400 by both accept and answer, each with
		// its own model error id.
		assertModelError(400, "CallAcceptModelInvalidVccUrl", put("/call/a@x/event/e3/accept", "{\"vccUrl\":\"http://127.0.0.1:9090/v1;a/\"}"));
		assertModelError(400, "CallAnswerModelInvalidVccUrl", put("/call/a@x/event/e3/answer", "{\"vccUrl\":\"http://127.0.0.1:9090/v1;a/\"}"));
	}

	@Test
	void hangupAndPlayAndHangup() throws Exception {
		newCall(FS1, "a@x");
		newCall(FS1, "b@x");
		newCall(FS1, "c@x");
		clearLogs();
		assertView(200, put("/call/a@x/event/e1/hangup", "{\"cause\":\"busy\"}"));
		assertView(200, put("/call/b@x/event/e1/hangup", null));
		assertView(200, put("/call/c@x/playAndHangup", "{\"playFile\":\"/sounds/bye.wav\"}")); // plays 10 s
		// The cause busy becomes USER_BUSY, while a hangup with no body sends uuid_kill without a
		// cause.
		assertEquals(List.of("uuid_kill ID-a USER_BUSY", "uuid_kill ID-b", "uuid_setvar_multi ID-c " + THREAD,
				"uuid_broadcast ID-c /sounds/bye.wav", "uuid_kill ID-c"), log(FS1));
		// The channel is gone (its row stays until FreeSWITCH's hangup event): FreeSWITCH's -ERR.
		assertEquals("Hangup request failed", assertView(500, put("/call/a@x/event/e2/hangup", null)).path("response").asText());
		// An empty playFile gives 404, while a file name with a space gives 400.
		assertModelError(404, "CallPlayAndHangupModelCanNotFindFile", put("/call/c@x/playAndHangup", "{\"playFile\":\"\"}"));
		assertView(400, put("/call/c@x/playAndHangup", "{\"playFile\":\"a b.wav\"}"));
	}

	@Test
	void bridgeAndBreakBridgeOnOneMediaServer() throws Exception {
		// Both legs are on FS1, so the bridge is a direct uuid_bridge with no originate.
		String a = newCall(FS1, "a@x"), b = newCall(FS1, "b@x");
		clearLogs();
		assertView(200, put("/call/a@x/event/e1/bridge/b@x", null));
		assertEquals(b, column("bridgeUuid", a));
		assertEquals(a, column("bridgeUuid", b));
		assertView(200, put("/call/a@x/event/e2/breakBridge/b@x", null));
		// On one server breakBridge parks both legs, while the cross-server case parks only the
		// requesting call's leg.
		assertEquals(List.of("uuid_park_sync ID-a 2000", "uuid_park_sync ID-b 2000", "uuid_setvar_multi ID-b current_eventid=e1",
				"uuid_setvar_multi ID-a current_eventid=e1;rtp_jitter_buffer_during_bridge=true",
				"uuid_setvar_multi ID-b rtp_jitter_buffer_during_bridge=true", "uuid_bridge ID-a ID-b",
				"uuid_setvar_multi ID-a current_eventid=e2", "uuid_park_sync ID-a 2000", "uuid_park_sync ID-b 2000"), log(FS1));
		assertEquals("nosuch", assertView(500, put("/call/a@x/event/e3/bridge/nosuch", null)).path("responseMessage").asText());
		// putEncoded sends %3B, a semicolon inside the event id, which is rejected with 400.
		assertModelError(400, "CallBreakBridgeModelInvalidEventId", putEncoded("/call/a@x/event/e3%3B4/breakBridge/b@x", null));
	}

	@Test
	void playFilesAndTones() throws Exception {
		newCall(FS1, "a@x");
		clearLogs();
		// The jobs run in this order on one call, all under event e1, and the expected list below
		// follows that order.
		String[][] jobs = { { "play", "{\"file\":\"/sounds/hi.wav\",\"toAll\":\"true\"}" }, { "pausePlay", "{}" }, { "resumePlay", "{}" },
				{ "stopPlay", "{\"file\":\"/sounds/hi.wav\"}" }, { "stopMedia", null },
				{ "playTone", "{\"freq1\":\"440\",\"freq2\":\"480\",\"dcb1\":\"-10\",\"duration\":\"1000\"}" },
				{ "playTone", "{\"type\":\"RINGING\"}" }, { "stopPlayTone", "{}" }, { "playLoginTones", null } };
		for (String[] job : jobs) {
			assertView(200, put("/call/a@x/event/e1/" + job[0], job[1]));
		}
		// The first playTone maps freq1 440, freq2 480, dcb1 -10 and duration 1000 to
		// v=-10;%(1000,0,440,0);%(1000,0,480,0); type RINGING becomes
		// %(2000,4000,440,480);loops=-1.
		assertEquals(List.of("uuid_setvar_multi ID-a " + THREAD, "uuid_setvar_multi ID-a playback_toall=true",
				"uuid_broadcast ID-a /sounds/hi.wav|event_id=e1|backend_api=play", "uuid_fileman ID-a pause", "uuid_fileman ID-a pause",
				"uuid_break ID-a all", "uuid_fileman ID-a stop", "uuid_break ID-a all", "uuid_dump ID-a",
				"uuid_broadcast ID-a tone_stream://v=-10;%(1000,0,440,0);%(1000,0,480,0);|event_id=e1|backend_api=playTone aleg",
				"uuid_broadcast ID-a tone_stream://%(2000,4000,440,480);loops=-1|event_id=e1|backend_api=playTone aleg",
				"uuid_fileman ID-a stop", "uuid_park_sync ID-a 2000",
				"uuid_broadcast ID-a tone_stream://v=0;%(200,0,500,0);%(200,0,750,0)%(200,0,1000,0);|event_id=e1|backend_api=playLoginTones aleg"),
				log(FS1));
		assertModelError(404, "CallPlayModelCanNotFindFile", put("/call/a@x/event/e1/play", "{\"file\":\"\"}"));
		assertModelError(404, "CallPlayToneModelCanNotFindDuration", put("/call/a@x/event/e1/playTone", "{\"freq1\":\"440\"}"));
		// An event id with a space gives 404 for these jobs, while an encoded semicolon gives 400
		// for breakBridge, startMoh and startDetectSilence.
		assertModelError(404, "CallPlayLoginTonesModelInvalidEventId", put("/call/a@x/event/e1 2/playLoginTones", null));
		assertModelError(404, "CallPlayModelInvalidParams", put("/call/a@x/event/e1 2/play", "{\"file\":\"/sounds/hi.wav\"}"));
		assertModelError(404, "CallPlayToneModelInvalidEventId", put("/call/a@x/event/e1 2/playTone", "{\"freq1\":\"440\",\"duration\":\"500\"}"));
	}

	@Test
	void playTTSAndStop() throws Exception {
		newCall(FS1, "a@x");
		clearLogs();
		assertView(200, put("/call/a@x/event/e1/playTTS", "{\"ssml\":\"<speak><voice name='Tom'>Hi</voice></speak>\"}"));
		assertView(200, put("/call/a@x/event/e2/stopPlayTTS", null));
		// The voice name Tom becomes tts_voice=tom, and inside the inline speak application each
		// space and quote is written as a doubled backslash followed by s or q.
		assertEquals(List.of("uuid_transfer ID-a set:tts_engine=unimrcp:nuance5-mrcp2,set:tts_voice=tom,set:current_eventid=e1,"
				+ "speak:<speak><voice\\\\sname=\\\\qTom\\\\q>Hi</voice></speak> inline", "uuid_setvar_multi ID-a current_eventid=e2",
				"uuid_break ID-a"), log(FS1));
		assertModelError(404, "CallPlayTTSModelCanNotFindSsml", put("/call/a@x/event/e1/playTTS", "{}"));
	}

	@Test
	void musicOnHold() throws Exception {
		newCall(FS1, "a@x");
		clearLogs();
		assertView(200, put("/call/a@x/event/e1/startMoh", "{\"moh\":\"default\"}"));
		assertView(200, put("/call/a@x/event/e2/stopMoh", "{}"));
		// startMoh parks, sets moh_status and the event, then broadcasts phrase:play_moh:default
		// in a thread; stopMoh sets the status, breaks and reads current_application.
		assertEquals(List.of("uuid_park_sync ID-a 2000", "uuid_setvar_multi ID-a moh_status=startMoh;current_eventid=e1",
				"uuid_setvar_multi ID-a " + THREAD, "uuid_broadcast ID-a phrase:play_moh:default",
				"uuid_setvar_multi ID-a moh_status=stopMoh;current_eventid=e2", "uuid_break ID-a all",
				"uuid_getvar ID-a current_application"), log(FS1));
		assertModelError(404, "CallStartMOHModelCanNotFindMOH", put("/call/a@x/event/e1/startMoh", "{}"));
		// A space in the moh name and a semicolon in the event id both give 400 with the same
		// model error id.
		assertModelError(400, "CallStartMOHModelInvalidParams", put("/call/a@x/event/e1/startMoh", "{\"moh\":\"jazz 2\"}"));
		assertModelError(400, "CallStartMOHModelInvalidParams", putEncoded("/call/a@x/event/e1%3B2/startMoh", "{\"moh\":\"jazz\"}"));
	}

	@Test
	void speechRecognition() throws Exception {
		newCall(FS1, "a@x");
		clearLogs();
		String grammar = "\"recgParams\":[{\"grammar\":\"builtin:digits\",\"content-id\":\"g1\"}]";
		assertView(200, put("/call/a@x/event/e1/startRecg", "{\"headers\":{\"no-input-timeout\":\"5000\"}," + grammar + "}"));
		assertView(200, put("/call/a@x/event/e2/playAndRecg", "{" + grammar + ",\"playEventId\":\"p2\",\"file\":\"/sounds/menu.wav\"}"));
		assertView(200, put("/call/a@x/event/e3/stopRecg", null));
		assertView(200, put("/call/a@x/event/e4/startInputTimers", null));
		// Template with two %s: the asr event id, then any header params, which go before the
		// grammar lines.
		String asr = "set:fire_asr_events=true,set:detect_speech_close_asr=true,set:asr_event_id=%s,detect_speech:init\\\\sunimrcp:nuance5-mrcp2,"
				+ "detect_speech:param\\\\sstart-recognize\\\\sfalse,detect_speech:param\\\\sdefine-grammar\\\\strue,%s"
				+ "detect_speech:grammar\\\\sinline:builtin:digits\\\\sg1,detect_speech:grammaron\\\\sg1,detect_speech:resume";
		// The no-input-timeout header 5000 becomes a detect_speech param line; for playAndRecg the
		// playback is appended with playEventId p2 as its event_id, while asr_event_id stays e2.
		assertEquals(List.of("uuid_transfer ID-a " + String.format(asr, "e1", "detect_speech:param\\\\sno-input-timeout\\\\s5000,") + " inline",
				"uuid_setvar_multi ID-a " + THREAD,
				"uuid_transfer ID-a " + String.format(asr, "e2", "") + ",playback:/sounds/menu.wav|event_id=p2|backend_api=play inline",
				"uuid_transfer ID-a detect_speech:stop inline", "uuid_transfer ID-a detect_speech:start-input-timers inline"), log(FS1));
		// A grammar entry without content-id, or playAndRecg without a file, each gives 404.
		assertModelError(404, "CallStartRecgModelCanNotFindParams", put("/call/a@x/event/e1/startRecg", "{\"recgParams\":[{\"grammar\":\"g\"}]}"));
		assertModelError(404, "CallPlayAndRecgModelCanNotFindSsml", put("/call/a@x/event/e1/playAndRecg", "{" + grammar + "}"));
	}

	@Test
	void recordAndStopRecord() throws Exception {
		String a = newCall(FS1, "a@x");
		clearLogs();
		assertView(200, put("/call/a@x/event/e1/record", "{\"file\":\"/rec/a.wav\",\"recMaxTime\":\"30\",\"recMaxSilence\":\"3000\","
				+ "\"vccUrl\":\"http://127.0.0.1:9090/rec/\",\"vccRecordInfo\":\"info1\",\"recordInG711Stereo\":\"1\"}"));
		assertView(200, put("/call/a@x/event/e2/stopRecord", "{\"file\":\"/rec/a.wav\"}"));
		// recMaxSilence 3000 becomes RECORD_FINAL_TIMEOUT_MS=3000, recordInG711Stereo 1 becomes
		// RECORD_STEREO=true, and recMaxTime 30 gives uuid_record a limit of 31.
		assertEquals(List.of("uuid_setvar_multi ID-a RECORD_FILE=/rec/a.wav|event_id=e1|backend_api=record;playback_delimiter=|;"
				+ "RECORD_FINAL_TIMEOUT_MS=3000;RECORD_INITIAL_TIMEOUT_MS=0;RECORD_SILENCE_THRESHOLD=100;record_adapt_to_ptime=true;"
				+ "record_replace_bad_frame_with_silence=true;RECORD_STEREO=true;record_processing_empty_files=true;RECORD_COMMENT=user_id="
				+ "&conf_id=&event_id=e1&vcc_url=http%3A%2F%2F127.0.0.1%3A9090%2Frec%2F&name=RECORD_DONE&uuid=ID-a&callId=a@x"
				+ "&playfile=%2Frec%2Fa.wav%7Cevent_id%3De1%7Cbackend_api%3Drecord&RECORD_REGION=DC&RECORD_STEREO=true&RECORD_IN_G711=false"
				+ "&RECORD_EMPTY=true", "uuid_record ID-a start /rec/a.wav|event_id=e1|backend_api=record 31",
				"uuid_record ID-a stop /rec/a.wav"), log(FS1));
		assertEquals("info1", column("vccRecordInfo", a));
		assertModelError(404, "CallRecordModelCanNotFindFile", put("/call/a@x/event/e1/record", "{\"file\":\"\"}"));
		// A space in the file gives 400 for record and for stopRecord, while an empty file gives
		// 404.
		assertModelError(400, "CallRecordModelInvalidParams", put("/call/a@x/event/e1/record", "{\"file\":\"/rec/a b.wav\"}"));
		assertModelError(400, "CallStopRecordModelInvalidFile", put("/call/a@x/event/e2/stopRecord", "{\"file\":\"a b.wav\"}"));
	}

	@Test
	void detectSilence() throws Exception {
		newCall(FS1, "a@x");
		clearLogs();
		// repeat true adds continuous_detection=true; each start first tags the event and parks
		// the leg.
		assertView(200, put("/call/a@x/event/e1/startDetectSilence", "{\"silence-hits\":400,\"timeout\":5000,\"repeat\":true}"));
		// Values out of their ranges fall back to 100 hits and 30000 ms.
		assertView(200, put("/call/a@x/event/e2/startDetectSilence", "{\"silence-hits\":50,\"timeout\":900000}"));
		assertView(200, put("/call/a@x/event/e3/stopDetectSilence", null));
		// Here the space in detect_silence is escaped with a single backslash, unlike the doubled
		// one in the speak and detect_speech commands.
		assertEquals(List.of("uuid_setvar_multi ID-a current_eventid=e1", "uuid_park_sync ID-a 2000",
				"uuid_transfer ID-a set:continuous_detection=true,detect_silence:100\\s20\\s5000 inline",
				"uuid_setvar_multi ID-a current_eventid=e2", "uuid_park_sync ID-a 2000",
				"uuid_transfer ID-a detect_silence:100\\s5\\s30000 inline", "uuid_setvar_multi ID-a current_eventid=e3",
				"uuid_stop_detect_silence ID-a"), log(FS1));
		assertEquals("nosuch", assertView(500, put("/call/nosuch/event/e3/stopDetectSilence", null)).path("responseMessage").asText());
		assertModelError(400, "CallDetectSilenceModelInvalidEventId", putEncoded("/call/a@x/event/e1%3B2/startDetectSilence", "{}"));
	}

	@Test
	void connectToAIAndHangupAI() throws Exception {
		String a = newCall(FS1, "a@x");
		clearLogs();
		String ai = "\"moduleName\":\"m1\",\"projectName\":\"proj1\",\"provider\":\"ai.example.com\"";
		assertView(200, put("/call/a@x/event/e1/connectToAI", "{" + ai + ",\"sipHeaders\":{\"X-Lang\":\"en\"}}"));
		List<String> log = log(FS1);
		// Polls every 100 ms, at most 50 times, about 5 s in all, until four commands have been
		// logged.
		for (int i = 0; i < 50 && log.size() < 4; i++, log = log(FS1)) {
			Thread.sleep(100); // the bridge is sent from another thread
		}
		// The originate uses expand with 300 s timeouts; the caller id name is FS_TO_AI_ followed
		// by the provider and the project, and the dial string is project@provider.
		assertTrue(log.get(0).startsWith("expand originate {leg_progress_timeout=300,originate_timeout=300,hangup_after_bridge=true,"
				+ "ignore_early_media=true,origination_caller_id_name=FS_TO_AI_ai.example.com_proj1,"), log.get(0));
		assertTrue(log.get(0).contains(",sip_route_uri=sip:" + FS1 + ",") && log.get(0).contains(",event_id=e1,backend_api=ai_connect,")
				&& log.get(0).contains(",sip_h_Module_Name=m1,") && log.get(0).contains(",sip_h_X-Lang=en,"), log.get(0));
		assertTrue(log.get(0).contains("}sofia/sipinterface/proj1@ai.example.com &park()"), log.get(0));
		// The AI leg's uuid is stored as a's bridgeUuid, and uuid_bridge names the AI leg before
		// a.
		String aiUuid = column("bridgeUuid", a);
		assertEquals(List.of("uuid_park_sync ID-a 2000", "uuid_setvar_multi ID-a current_eventid=e1", "uuid_bridge " + aiUuid + " ID-a"),
				log.subList(1, 4));
		// A body without projectName and provider, or a project name with a space, both end in the
		// bare 500.
		assertModelErrorWrapped(put("/call/a@x/event/e1/connectToAI", "{\"moduleName\":\"m1\"}"));
		assertModelErrorWrapped(put("/call/a@x/event/e1/connectToAI", "{\"moduleName\":\"m1\",\"projectName\":\"proj 1\",\"provider\":\"ai.example.com\"}"));

		// The AI leg as FreeSWITCH reports it before it answers the originate, with what connectToAI writes on it.
		assertView(200, dialogCallback("add_sip_dialog", FS1, "ai@x", "confirmed", "proj1", "outbound", ""));
		// The AI leg's row is written as bridged to a, with vccCallId being the caller id name
		// plus _e1.
		jdbc.update("UPDATE StateDialog SET uuid=?, bridgeUuid=?, bridged=1, vccCallId='FS_TO_AI_ai.example.com_proj1_e1' WHERE callId='ai@x'",
				aiUuid, a);
		clearLogs();
		// hangupAI rebuilds that id from the request's event: with e2 it does not match and fails
		// with 500, echoing the built id; with e1 it kills the AI leg with the given cause.
		assertEquals("FS_TO_AI_ai.example.com_proj1_e2",
				assertView(500, put("/call/a@x/event/e2/hangupAI", "{" + ai + "}")).path("responseMessage").asText());
		assertView(200, put("/call/a@x/event/e1/hangupAI", "{" + ai + ",\"cause\":\"UNALLOCATED_NUMBER\"}"));
		assertEquals(List.of("uuid_kill " + aiUuid + " UNALLOCATED_NUMBER"), log(FS1));
	}

	/** connectToAI, hangupAI and hangup turn a model's error into a bare HTTP 500 JSONRuntime. */
	private void assertModelErrorWrapped(org.springframework.http.ResponseEntity<String> answer) throws Exception {
		// Both the HTTP status and the body's id field must be 500.
		assertEquals(500, answer.getStatusCodeValue());
		assertEquals(500, read(answer.getBody()).path("id").asInt(), answer.getBody());
	}

	@Test
	void moveCall() throws Exception {
		newCall(FS1, "a@x");
		iwrReady(FS1, "a@x");
		clearLogs();
		assertView(200, put("/call/a@x/event/e1/move", null));
		List<String> log = log(FS1);
		// move parks, reads backend_api, sets call_move and reads dtmf_seq before originating.
		assertEquals(List.of("uuid_park_sync ID-a 2000", "uuid_getvar ID-a backend_api", "uuid_setvar_multi ID-a backend_api=call_move",
				"uuid_getvar ID-a dtmf_seq"), log.subList(0, 4));
		// Unlike the other originates with Replaces, this one carries no origination_uuid.
		assertTrue(log.get(4).startsWith("originate {sip_h_Replaces=a@x;from-tag=f-a@x;to-tag=t-a@x,sip_invite_call_id=a@x,"
				+ "origination_caller_id_name=xfer_inbound,origination_caller_id_number=18005550100,"), log.get(4));
		assertTrue(log.get(4).contains(",event_id=e1,") && log.get(4).contains(",backend_api=xfer_call_move,")
				&& log.get(4).endsWith("}sofia/sipinterface/18005550100@" + FS1 + " &park()"), log.get(4));

		// From another data center: the dialog comes in the body, and the originate keeps its uuid.
		String body = "{\"fromTag\":\"f9\",\"toTag\":\"t9\",\"sbcIPAddress\":\"127.0.0.96\",\"domainUid\":\"dom1\","
				+ "\"callerIdNumber\":\"18005550109\",\"uuid\":\"" + uuid("d@x") + "\"}";
		clearLogs();
		assertView(200, put("/call/d@x/event/e2/move", body));
		log = log(FS1);
		// The tags and the uuid come from the body, and the dial string targets sbcIPAddress with
		// backend_api xfer_dc_to_dc.
		assertTrue(log.get(0).startsWith("originate {sip_h_Replaces=d@x;from-tag=f9;to-tag=t9,origination_uuid=ID-d,"), log.get(0));
		assertTrue(log.get(0).contains(",backend_api=xfer_dc_to_dc,") && log.get(0).endsWith("}sofia/sipinterface/18005550109@127.0.0.96 &park()"),
				log.get(0));
		assertEquals("Call move request failed", assertView(500, put("/call/d@x/event/e2/move", body)).path("response").asText());
		// A body with only fromTag gives 400 with the text invalid callData in request.
		assertEquals("invalid callData in request", assertView(400, put("/call/d@x/event/e2/move", "{\"fromTag\":\"f9\"}")).path("response").asText());
	}

	@Test
	void setVariablesVccUrlAndLookup() throws Exception {
		String a = newCall(FS1, "a@x");
		newCall(FS1, "b@x");
		assertView(200, put("/call/a@x/event/e1/accept", "{\"vccCallID\":\"v1\"}"));
		// accept and bridge fill vccCallId and bridgeUuid for the lookups below.
		assertView(200, put("/call/a@x/event/e2/bridge/b@x", null));
		clearLogs();
		// The cmd string reaches FS1 exactly as sent, and updateVccUrl sends a single uuid_setvar,
		// read back from the media server.
		assertView(200, put("/call/a@x/setVariables", "{\"cmd\":\"uuid_setvar_multi " + a + " x=1;y=2\"}"));
		assertView(200, put("/rs/svc/call/a@x/event/e3/updateVccUrl", "{\"vccUrl\":\"http://127.0.0.1:9090/new/\"}"));
		assertEquals(List.of("uuid_setvar_multi ID-a x=1;y=2", "uuid_setvar ID-a vcc_url http://127.0.0.1:9090/new/"), log(FS1));
		assertEquals("http://127.0.0.1:9090/new/", FreeSwitch.api(FS1, "uuid_getvar " + a + " vcc_url"));
		// A command naming an unknown uuid gives 500.
		assertEquals("CallSetVariables request failed", assertView(500, put("/call/a@x/setVariables", "{\"cmd\":\"uuid_setvar nosuch x 1\"}"))
				.path("response").asText());
		assertModelError(400, "CallUpdateVccUrlModelInvalidVccUrl", put("/call/a@x/event/e3/updateVccUrl", "{\"vccUrl\":\"http://a b/\"}"));

		JsonNode call = read(rest.getForObject("/rs/svc/call/a@x/get", String.class));
		// The row stores b's uuid, but the lookup answers with b's call id.
		assertEquals("b@x", call.path("bridgeCallId").asText());
		assertEquals("v1", call.path("vccCallId").asText());
		assertEquals("confirmed", call.path("state").asText());
		assertEquals("inbound", call.path("direction").asText());
		assertEquals("dom1", call.path("domainUid").asText());
		assertEquals("a@x", read(rest.getForObject("/call/v1", String.class)).path("callId").asText()); // by the VCC's call id
		// The bridge is recorded on both rows, so looking up b reports a@x.
		assertEquals("a@x", read(rest.getForObject("/call/b@x", String.class)).path("bridgeCallId").asText());
		// An unknown call gives 404 on lookup, while the jobs above answer an unknown call with
		// 500.
		assertEquals("Call not found", assertView(404, call(HttpMethod.GET, "/call/nosuch", null)).path("response").asText());
	}
}
