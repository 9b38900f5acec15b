/*
 * Checks the rules that every media job follows when it runs against a call: legs to a registered
 * agent, the prompt-thread feature flag, and calls whose dialog belongs to another region. Each
 * test sets up calls through the dialog callbacks of CallTestSupport and empties the FS1 command
 * log with clearLogs. It then sends jobs as HTTP PUTs and compares, in order, the exact commands
 * FS1 logged or the requests an HttpRecorder took in at POP_ADDRESS.
 */
package com.syratec.voiceAPIService.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpMethod;

import com.syratec.voiceAPIService.support.HttpRecorder;

/** Rules the media jobs share: agent legs, the prompt feature flag, calls held in another region. */
class CallRulesTest extends CallTestSupport {

	/**
	 * The service forwards to the port of the request it got, so the HttpRecorder must listen on
	 * this port at POP_ADDRESS.
	 */
	@LocalServerPort
	int port;

	@Test
	void mediaOnAnAgentLegFirstBreaksWhatPlays() throws Exception {
		// Registers station s1 with sipUsername 1001, so a call whose toUser is 1001 counts as an
		// agent leg.
		assertView(200, call(HttpMethod.POST, "/station/s1", "{\"domainId\":\"dom1\",\"stationType\":\"softphone\",\"sipUsername\":1001,\"ha1\":\"abc\"}"));
		newCall(FS1, "g@x", "1001", "inbound");
		clearLogs();
		assertView(200, put("/call/g@x/event/e1/play", "{\"file\":\"/sounds/hold.wav\"}"));
		assertView(200, put("/call/g@x/event/e2/playTone", "{\"freq1\":\"440\",\"duration\":\"500\"}"));
		// Only the first job on the agent leg sets the thread variables and parks the leg. Both
		// jobs first break whatever is playing. The tone is built from duration 500 and freq1 440
		// as %(500,0,440,0) and goes to aleg.
		assertEquals(List.of("uuid_setvar_multi ID-g playfile_in_thread=true;playfile_thread_timeout=3000", "uuid_park_sync ID-g 2000",
				"uuid_break ID-g all", "uuid_broadcast ID-g /sounds/hold.wav|event_id=e1|backend_api=play", "uuid_break ID-g all",
				"uuid_broadcast ID-g tone_stream://%(500,0,440,0);|event_id=e2|backend_api=playTone aleg"), log(FS1));
	}

	@Test
	void promptsPlayInTheirOwnThreadOnlyWithTheFeature() throws Exception {
		newCall(FS1, "a@x");
		// With the feature off for every domain, playfile_in_thread is set to false before each
		// prompt.
		disableToAll("PLAYFILE_IN_NEW_THREAD");
		clearLogs();
		assertView(200, put("/call/a@x/event/e1/play", "{\"file\":\"/sounds/hi.wav\"}"));
		assertView(200, put("/call/a@x/event/e2/startMoh", "{\"moh\":\"jazz\"}"));
		// startMoh parks the call, records moh_status and the event id, sets the thread flag and
		// only then broadcasts the phrase.
		assertEquals(List.of("uuid_setvar_multi ID-a playfile_in_thread=false", "uuid_broadcast ID-a /sounds/hi.wav|event_id=e1|backend_api=play",
				"uuid_park_sync ID-a 2000", "uuid_setvar_multi ID-a moh_status=startMoh;current_eventid=e2",
				"uuid_setvar_multi ID-a playfile_in_thread=false", "uuid_broadcast ID-a phrase:play_moh:jazz"), log(FS1));
	}

	@Test
	void callsWithNoRegionAreHandledHere() throws Exception {
		assertView(200, call(HttpMethod.POST, "/station/s1", "{\"domainId\":\"dom1\",\"stationType\":\"softphone\",\"sipUsername\":1001,\"ha1\":\"abc\"}"));
		newCall(FS1, "g@x", "1001", "inbound");
		newCall(FS1, "h@x");
		// Removes the region from every dialog; the jobs below must still answer 200 without any
		// HttpRecorder listening.
		jdbc.update("UPDATE StateDialog SET region=NULL");
		assertView(200, put("/call/g@x/event/e1/play", "{\"file\":\"/sounds/hold.wav\"}"));
		assertView(200, put("/call/g@x/event/e2/record", "{\"file\":\"/rec/g.wav\"}"));
		assertView(200, put("/call/g@x/event/e3/startMoh", "{\"moh\":\"jazz\"}"));
		assertView(200, put("/call/g@x/event/e4/stopMoh", "{}"));
		assertView(200, put("/call/g@x/event/e5/breakBridge/h@x", null));
	}

	@Test
	void callsHeldInAnotherRegionGoToItsFrontEnd() throws Exception {
		// glob is added with 1 where dom1 uses 0; b@x is moved into it below.
		addDomain("glob", "1");
		addLonPop(FS2);
		newCall(FS1, "a@x");
		newCall(FS1, "b@x");
		// Every dialog now belongs to LON, so jobs on these calls are candidates for forwarding.
		jdbc.update("UPDATE StateDialog SET region='LON'");
		jdbc.update("UPDATE StateDialog SET domainUid='glob' WHERE callId='b@x'");
		List<String> received;
		try (HttpRecorder pop = new HttpRecorder(POP_ADDRESS, port, "{\"httpResponseCode\":200}")) {
			received = pop.received;
			clearLogs();
			assertView(200, put("/call/a@x/event/e1/play", "{\"file\":\"/sounds/hi.wav\"}"));
			assertView(200, put("/call/a@x/event/e2/move", "{\"region\":\"LON\",\"domainUid\":\"dom1\",\"uuid\":\"u9\"}"));
			// Music on hold is forwarded only for a domain that every region holds.
			assertView(200, put("/call/b@x/event/e3/startMoh", "{\"moh\":\"jazz\"}"));
			assertView(200, put("/call/a@x/event/e4/startMoh", "{\"moh\":\"jazz\"}"));
		}
		// play and move on a@x are forwarded; move's body lists every field, with null for those
		// not sent. startMoh appears only for b@x.
		assertEquals(List.of("PUT /voiceAPIService/call/a@x/event/e1/play {\"file\":\"/sounds/hi.wav\"}",
				"PUT /voiceAPIService/call/a@x/event/e2/move {\"region\":\"LON\",\"fromTag\":null,\"toTag\":null,\"sbcIPAddress\":null,"
						+ "\"domainUid\":\"dom1\",\"callerIdNumber\":null,\"uuid\":\"u9\"}",
				"PUT /voiceAPIService/call/b@x/event/e3/startMoh {\"moh\":\"jazz\"}"), received);
		// a@x's startMoh ran on FS1: after park, moh_status and thread flag, index 3 is the
		// broadcast.
		assertEquals("uuid_broadcast ID-a phrase:play_moh:jazz", log(FS1).get(3));
	}
}
