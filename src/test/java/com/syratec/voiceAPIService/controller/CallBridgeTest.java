/*
 * Drives the bridge, breakBridge and bridgeAndRecord requests over HTTP and checks, command by
 * command, what each media server's log receives and which StateDialog columns change. Each test
 * creates its calls with newCall, then calls clearLogs just before the request under test, so the
 * expected lists hold only that request's commands, in order. Between the halves of a test,
 * disableToAll switches a feature off so that the same request is checked again on its other
 * branch. log(FS1) and log(FS2) are compared separately, because a cross-server bridge splits its
 * commands between the two servers.
 */
package com.syratec.voiceAPIService.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import com.syratec.voiceAPIService.support.FreeSwitch;

/** The rules of bridge and bridgeAndRecord: one or two media servers, invite-with-replaces, record variables, flags. */
class CallBridgeTest extends CallTestSupport {

	/**
	 * Media flags the cross-server originate is expected to carry. They are joined into the
	 * expected command verbatim, so any change in their set or order breaks the equality.
	 */
	private static final String FEATURES = "flush_jb_on_dtx=true,send_linear_rtp_timestamps=true,timer_name=soft,"
			+ "no_latency_conference=true,fix_audio_delay_after_ptime_mismatch=true";

	@Test
	void bridgeAcrossMediaServersOpensALegToTheOtherServer() throws Exception {
		// a on FS1 and b on FS2 make the bridge cross servers, the case where a new leg is
		// originated instead of the two uuids being bridged directly.
		String a = newCall(FS1, "a@x"), b = newCall(FS2, "b@x");
		clearLogs();
		assertView(200, put("/call/a@x/event/e1/bridge/b@x", null));
		// The originated leg's uuid is read back from a's row so the expected uuid_bridge line can
		// name it; the same value must also be a's haUuid, while b's row gets no bridgeUuid.
		String leg = column("bridgeUuid", a);
		assertEquals(leg, column("haUuid", a));
		assertEquals(null, column("bridgeUuid", b));
		// On FS1, a is parked and tagged, a leg to FS2 is originated whose caller id name is b's
		// uuid, and a is bridged to that new leg.
		assertEquals(List.of("uuid_park_sync ID-a 2000", "uuid_setvar_multi ID-a current_eventid=e1;rtp_jitter_buffer_during_bridge=true",
				"originate {origination_caller_id_name=ID-b,origination_caller_id_number='FS',hangup_after_bridge=true,event_id=e1,"
						+ "backend_api=bridge,sip_h_X-Domain=dom1,jitterbuffer_msec=120:200:20,rtp_jitter_buffer_during_bridge=true,"
						+ FEATURES + "}sofia/sipinterface/18005550100@" + FS2 + " &park()",
				"uuid_bridge ID-a " + leg), log(FS1));
		// On FS2, b only gets parked and tagged with e1, and its jitter buffer flag is set false,
		// the opposite of a's.
		assertEquals(List.of("uuid_park_sync ID-b 2000", "uuid_setvar_multi ID-b current_eventid=e1",
				"uuid_setvar_multi ID-b rtp_jitter_buffer_during_bridge=false"), log(FS2));

		// The new leg is the bridge and the HA leg at once: breaking the bridge parks the call's own leg only.
		clearLogs();
		assertView(200, put("/call/a@x/event/e2/breakBridge/b@x", null));
		assertEquals(List.of("uuid_setvar_multi ID-a current_eventid=e2", "uuid_park_sync ID-a 2000"), log(FS1));
		// b's row holds no bridgeUuid, so breaking the bridge from b's side is answered with
		// status 200 and the text Call not bridged, not with an error status.
		assertEquals("Call not bridged", assertView(200, put("/call/b@x/event/e3/breakBridge/a@x", null)).path("response").asText());
	}

	@Test
	void anAnsweredLegWithItsTagsMovesByInviteWithReplaces() throws Exception {
		String a = newCall(FS1, "a@x"), b = newCall(FS2, "b@x");
		// iwrReady on b selects the replace path: the originate on FS1 carries a Replaces header
		// built from b's call id and its from and to tags, and reuses b's uuid as
		// origination_uuid.
		iwrReady(FS2, "b@x");
		clearLogs();
		assertView(200, put("/call/a@x/event/e1/bridge/b@x", null));
		List<String> log = log(FS1);
		// Entry 2 is the originate, after the park and the setvar; only its prefix, a few
		// variables and its dial string are pinned, not the whole command.
		assertTrue(log.get(2).startsWith("originate {sip_h_Replaces=b@x;from-tag=f-b@x;to-tag=t-b@x,origination_uuid=ID-b,"
				+ "sip_invite_call_id=b@x,origination_caller_id_name=xfer_inbound,"), log.get(2));
		assertTrue(log.get(2).contains(",backend_api=inboundCall,") && log.get(2).contains(",five9_number_in_iwr=true,fvs_refer_phase1_enabled=true,")
				&& log.get(2).endsWith("}sofia/sipinterface/18005550100@" + FS2 + " &park()"), log.get(2));
		// Because the originate reused b's uuid, uuid_bridge joins ID-a with ID-b directly, and
		// each row's bridgeUuid then points at the other call.
		assertEquals(List.of("uuid_setvar_multi ID-b rtp_jitter_buffer_during_bridge=true", "uuid_bridge ID-a ID-b"), log.subList(3, 5));
		// Before being replaced, b is parked, tagged with e1, has its dtmf_seq read and gets
		// backend_api=fs_xfer.
		assertEquals(List.of("uuid_park_sync ID-b 2000", "uuid_setvar_multi ID-b current_eventid=e1", "uuid_getvar ID-b dtmf_seq",
				"uuid_setvar_multi ID-b backend_api=fs_xfer"), log(FS2));
		assertEquals(b, column("bridgeUuid", a));
		assertEquals(a, column("bridgeUuid", b));

		// Without the INVITE_WITH_REPLACES feature the same legs are joined by a new leg.
		disableToAll("INVITE_WITH_REPLACES");
		clearLogs();
		assertView(200, put("/call/a@x/event/e2/bridge/b@x", null));
		// With the feature off, entry 2 is the plain originate of the first test again, so
		// iwrReady alone does not choose the replace path.
		assertTrue(log(FS1).get(2).startsWith("originate {origination_caller_id_name=ID-b,"), log(FS1).get(2));
	}

	@Test
	void bridgeAndRecordSetsTheRecordVariablesOnTheLegItRecords() throws Exception {
		// Both calls are on FS1, so no leg is originated; the record variables go to whichever leg
		// recordCallUuid names, here b.
		String a = newCall(FS1, "a@x"), b = newCall(FS1, "b@x");
		clearLogs();
		assertView(200, put("/call/a@x/event/e1/bridgeAndRecord/b@x", "{\"recordCallUuid\":\"" + b + "\",\"recordEventId\":\"r1\","
				+ "\"recordParams\":{\"file\":\"/rec/a.wav\",\"recMaxTime\":\"60\",\"recMaxInitialSilence\":\"2000\","
				+ "\"vccUrl\":\"http://127.0.0.1:9090/rec/\",\"vccRecordInfo\":\"info1\",\"recordInG711StereoSwap\":\"1\"}}"));
		// recMaxInitialSilence 2000 becomes RECORD_INITIAL_TIMEOUT_MS=2000, recordInG711StereoSwap
		// 1 becomes RECORD_STEREO_SWAP=true, and RECORD_COMMENT URL-encodes the vccUrl and the
		// playfile with recordEventId r1. The record_session on the pre-bridge hook keeps the
		// bridge event e1 and gets recMaxTime 60 plus one, so +61.
		assertEquals(List.of("uuid_setvar_multi ID-b playback_delimiter=|;RECORD_FINAL_TIMEOUT_MS=0;RECORD_INITIAL_TIMEOUT_MS=2000;"
				+ "RECORD_SILENCE_THRESHOLD=100;record_adapt_to_ptime=true;record_replace_bad_frame_with_silence=true;RECORD_STEREO_SWAP=true;"
				+ "record_processing_empty_files=true;RECORD_COMMENT=user_id=&conf_id=&event_id=r1&vcc_url=http%3A%2F%2F127.0.0.1%3A9090%2Frec%2F"
				+ "&name=RECORD_DONE&uuid=ID-b&callId=b@x&playfile=%2Frec%2Fa.wav%7Cevent_id%3Dr1%7Cbackend_api%3DbridgeAndRecord"
				+ "&RECORD_REGION=DC&RECORD_STEREO=true&RECORD_IN_G711=false&RECORD_EMPTY=true",
				"uuid_setvar_multi ID-b rtp_jitter_buffer_during_bridge=true;"
						+ "execute_on_pre_bridge='record_session::/rec/a.wav|event_id=e1|backend_api=bridgeAndRecord +61'",
				"uuid_bridge ID-a ID-b"), log(FS1).subList(4, 7));
		// vccRecordInfo is written on the recorded leg's row, b, not on the requesting call.
		assertEquals("info1", column("vccRecordInfo", b));

		// The call's own leg, no VCC URL in the request (the domain's then) and no custom silence threshold.
		disableToAll("CUSTOM_SILENCE_THRESHOLD");
		clearLogs();
		// Here the recorded leg is a itself; recMaxSilence 1000 becomes
		// RECORD_FINAL_TIMEOUT_MS=1000 with an initial timeout of 0, and with no recMaxTime the
		// record_session has no +N suffix.
		assertView(200, put("/call/a@x/event/e2/bridgeAndRecord/b@x", "{\"recordCallUuid\":\"" + a + "\",\"recordEventId\":\"r2\","
				+ "\"recordParams\":{\"file\":\"/rec/b.wav\",\"recMaxSilence\":\"1000\"}}"));
		List<String> log = log(FS1);
		assertTrue(log.get(3).startsWith("uuid_setvar_multi ID-a playback_delimiter=|;RECORD_FINAL_TIMEOUT_MS=1000;"
				+ "RECORD_INITIAL_TIMEOUT_MS=0;record_adapt_to_ptime=true;"), log.get(3));
		assertTrue(log.get(3).contains("&vcc_url=http%3A%2F%2F127.0.0.1%3A9090%2Fvcc%2F&"), log.get(3));
		// When a is recorded, the pre-bridge record_session is folded into a's event setvar and
		// uses e2; b then only gets its jitter buffer flag.
		assertEquals(List.of("uuid_setvar_multi ID-a current_eventid=e2;rtp_jitter_buffer_during_bridge=true;"
				+ "execute_on_pre_bridge='record_session::/rec/b.wav|event_id=e2|backend_api=bridgeAndRecord'",
				"uuid_setvar_multi ID-b rtp_jitter_buffer_during_bridge=true", "uuid_bridge ID-a ID-b"), log.subList(4, 7));

		// A recordCallUuid naming neither leg, or recordParams without a file, each fails with
		// 500, each with its own response text.
		assertEquals("CallBridgeModel error getting invalid record callId", assertView(500, put("/call/a@x/event/e3/bridgeAndRecord/b@x",
				"{\"recordCallUuid\":\"other\",\"recordEventId\":\"r3\",\"recordParams\":{\"file\":\"/rec/c.wav\"}}")).path("response").asText());
		assertEquals("BridgeAndRecord request rejected for invalid recordParams", assertView(500, put("/call/a@x/event/e3/bridgeAndRecord/b@x",
				"{\"recordCallUuid\":\"" + a + "\",\"recordEventId\":\"r3\",\"recordParams\":{}}")).path("response").asText());
	}

	@Test
	void jitterBufferDuringBridgeFollowsTheFeaturesOfEachLeg() throws Exception {
		// Station 1001 makes the next call, whose caller is that sip user, an agent's leg.
		assertView(200, call(HttpMethod.POST, "/station/s1", "{\"domainId\":\"dom1\",\"stationType\":\"softphone\",\"sipUsername\":1001,\"ha1\":\"abc\"}"));
		newCall(FS1, "g@x", "1001", "inbound"); // an agent: the station's sip user
		newCall(FS1, "b@x");
		newCall(FS2, "c@x");
		disableToAll("JB_FOR_CALL");
		clearLogs();
		assertView(200, put("/call/g@x/event/e1/bridge/b@x", null));
		// With JB_FOR_CALL off, the agent leg g still gets the jitter buffer during the bridge,
		// while b gets false.
		assertEquals(List.of("uuid_setvar_multi ID-g current_eventid=e1;rtp_jitter_buffer_during_bridge=true",
				"uuid_setvar_multi ID-b rtp_jitter_buffer_during_bridge=false"), log(FS1).subList(3, 5));

		clearLogs();
		assertView(200, put("/call/b@x/event/e2/bridge/c@x", null));
		List<String> log = log(FS1);
		// Bridged from b, a non-agent leg, the flag is false on b, and the cross-server originate
		// carries an empty jitterbuffer_msec.
		assertEquals("uuid_setvar_multi ID-b current_eventid=e2;rtp_jitter_buffer_during_bridge=false", log.get(1));
		assertTrue(log.get(2).contains(",jitterbuffer_msec=,rtp_jitter_buffer_during_bridge=false,"), log.get(2));
	}

	@Test
	void referTransferHandsTheOutboundLegOverOnceBothAreAnswered() throws Exception {
		newCall(FS1, "a@x", "18005550100", "outbound");
		newCall(FS1, "b@x");
		// Every row present gets a carrier; it is set again after the later calls because an
		// UPDATE only touches rows that already exist.
		jdbc.update("UPDATE StateDialog SET carrier='carrier1'");
		clearLogs();
		assertView(200, put("/call/a@x/event/e1/bridge/b@x", null));
		// Once the bridge is up, b's current application is read, a is marked
		// fvs_refer_phase1_enabled and uuid_simplify is sent for a.
		assertEquals(List.of("uuid_bridge ID-a ID-b", "uuid_getvar ID-b current_application",
				"uuid_setvar_multi ID-a fvs_refer_phase1_enabled=true", "uuid_simplify ID-a"), log(FS1).subList(5, 9));

		// An early leg: the bridge waits for its answer, then refers it.
		earlyOutboundCall("c@x");
		newCall(FS1, "d@x");
		jdbc.update("UPDATE StateDialog SET carrier='carrier1'");
		clearLogs();
		// The request blocks until the early leg answers, so it runs on another thread: it must
		// still be pending after one second, and only the update_sip_dialog callback confirming c
		// lets it finish with 200.
		CompletableFuture<ResponseEntity<String>> bridge = CompletableFuture.supplyAsync(() -> put("/call/c@x/event/e2/bridge/d@x", null));
		Thread.sleep(1000);
		assertFalse(bridge.isDone());
		assertView(200, dialogCallback("update_sip_dialog", FS1, "c@x", "confirmed", "18005550100", "outbound", ""));
		assertView(200, bridge.get());
		assertTrue(log(FS1).contains("uuid_simplify ID-c"), log(FS1).toString());

		// Without REFER_TRANSFER an early leg is bridged at once and never referred.
		disableToAll("REFER_TRANSFER");
		earlyOutboundCall("e@x");
		newCall(FS1, "f@x");
		clearLogs();
		long start = System.currentTimeMillis();
		assertView(200, put("/call/e@x/event/e3/bridge/f@x", null));
		// With REFER_TRANSFER off, the same early leg is bridged within 5 s and never gets
		// uuid_simplify.
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertFalse(log(FS1).contains("uuid_simplify ID-e"), log(FS1).toString());
	}

	/** An outbound call still ringing: its channel and add_sip_early_dialog. */
	private void earlyOutboundCall(String callId) throws Exception {
		// Creates the channel first, then registers it through add_sip_early_dialog as an outbound
		// dialog in state early, so the row starts unanswered.
		FreeSwitch.channel(FS1, uuid(callId));
		assertView(200, call(HttpMethod.GET, "/add_sip_early_dialog?ipv4=" + FS1 + "&call_id=" + callId + "&uuid=" + uuid(callId)
				+ "&state=early&domain_uid=dom1&user_uid=u1&direction=outbound&sip_to_user=14155550123", null));
	}
}
