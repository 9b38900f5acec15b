/*
 * Exercises the conference jobs while the test plays the part of FreeSWITCH. A job goes out as an
 * HTTP request, and sent() returns and empties a media server's command log, so each check sees
 * only the commands sent since the previous drain. conference() creates a conference and reports
 * its loopback leg, storing that uuid in inb; sends() puts inb in place of INB in the expected
 * commands. team() adds calls from FS1 and FS2, and recordMembers() copies FS1's member list into
 * StateConferenceMember. The order of these steps matters, because inb and the member rows change
 * with each run. Tests on other regions capture forwarded requests with an HttpRecorder at
 * POP_ADDRESS.
 */
package com.syratec.voiceAPIService.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import com.fasterxml.jackson.databind.JsonNode;
import com.syratec.voiceAPIService.support.ApiTestBase;
import com.syratec.voiceAPIService.support.FreeSwitch;
import com.syratec.voiceAPIService.support.HttpRecorder;

/**
 * Conference jobs. The test plays FreeSWITCH's part: the loopback leg of a new conference reports
 * it (GET /update_conference), inbound calls report their dialogs (GET /add_sip_dialog), and the
 * conference members are written into StateConferenceMember as FreeSWITCH does.
 */
class ConferenceControllerTest extends ApiTestBase {


	/** The conference's inbound (loopback) uuid of the current test */
	String inb;

	/** The service forwards to the port of the request it got. */
	@LocalServerPort
	int port;

	@BeforeEach
	void domain() throws Exception {
		addDomain("dom1", "0");
	}

	@Test
	void createInspectUpdateVccUrlAndDelete() throws Exception {
		// A named create answers conferenceId:life, and it has already placed the loopback
		// originate on FS1.
		JsonNode created = assertView(200, put("/domain/dom1/event/ev1/createConference", "{\"confName\":\"life\"}"));
		assertEquals("conferenceId:life", created.path("responseMessage").asText());
		// The originate is the first command FS1 got. The checks cover its caller id, its channel
		// variables (including dom1's vcc_url) and the loopback dial string into conference life.
		String originate = sent(FS1).get(0);
		assertTrue(originate.startsWith("originate {origination_caller_id_name='PBX',origination_caller_id_number='PBX',"), originate);
		assertTrue(originate.contains(",conf_id=life,backend_api=createConference,event_id=ev1,vcc_url=http://127.0.0.1:9090/vcc/,domain_uid=dom1,"), originate);
		assertTrue(originate.endsWith("}loopback/CONFLOOP-life conference:life@no-noise-gate++flags{endconf} inline"), originate);
		// A new conference is stored with the service's own region, SCL.
		assertEquals("SCL", jdbc.queryForObject("SELECT region FROM StateConference WHERE conferenceUid='life'", String.class));

		// With no body, the name is generated as conf_dom1_ followed by a 36-character UUID.
		// substring(13) removes the 13 characters of "conferenceId:".
		String unnamed = assertView(200, put("/domain/dom1/event/ev2/createConference", null)).path("responseMessage").asText();
		assertTrue(unnamed.matches("conferenceId:conf_dom1_[0-9a-f-]{36}"), unnamed);
		assertTrue(sent(FS1).get(0).contains(",conf_id=" + unnamed.substring(13) + ","));
		// A name that contains a space is refused with 400.
		assertView(400, put("/domain/dom1/event/ev3/createConference", "{\"confName\":\"a b\"}"));

		// Reporting the conference stores the loopback uuid as its inboundUuid.
		report("life");
		assertEquals(inb, jdbc.queryForObject("SELECT inboundUuid FROM StateConference WHERE conferenceUid='life'", String.class));
		// The first member FS1 lists is the conference's own loopback leg, and the get job returns
		// it as the only member.
		String loop = recordMembers("life").get(0);
		assertEquals("[\"" + loop + "\"]", read(rest.getForObject("/conference/life/get", String.class)).path("members").toString());

		assertView(200, put("/conference/life/event/ev4/updateVccUrl", "{\"vccUrl\":\"http://127.0.0.1:9090/new/\"}"));
		// The new vccUrl is sent as a conference command addressed to the inbound uuid.
		assertEquals(List.of("conference " + inb + "  set_vcc_url http://127.0.0.1:9090/new/"), sent(FS1));
		// An unknown conference answers 500.
		assertView(500, put("/conference/nosuch/event/ev4/updateVccUrl", "{\"vccUrl\":\"http://127.0.0.1:9090/new/\"}"));

		// A member without a dialog (the conference's own loopback leg) is hung up with the inbound leg.
		assertView(200, call(HttpMethod.DELETE, "/conference/life/event/ev5", null));
		// The memberless loopback leg is killed before the inbound leg.
		assertEquals(List.of("uuid_kill " + loop, "uuid_kill " + inb), sent(FS1));
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM StateConference WHERE conferenceUid='life'", Integer.class));
		// After the delete the row is gone, so a second delete answers 500.
		assertView(500, call(HttpMethod.DELETE, "/conference/life/event/ev5", null));
	}

	@Test
	void addCallsOfBothMediaServersAndKick() throws Exception {
		String[] t = team("team");
		String a = t[0], b = t[1], leg = t[2];
		List<String> ids = recordMembers("team");
		// Members after the loopback leg are call A and then the leg to FS2, matching member ids 2
		// and 3 used by the kicks.
		assertEquals(List.of(a, leg), ids.subList(1, 3));

		assertView(200, put("/conference/team/event/ev2/kick/callA", null));
		// Kicking callA sends the kick with member id 2, then flushes and resumes A's jitter
		// buffer and transfers A to park.
		assertEquals(List.of("conference team kick 2", "uuid_setvar_multi " + a + " flush_jb_on_dtx=true",
				"uuid_jitterbuffer " + a + " resume", "uuid_transfer " + a + " park inline"), sent(FS1));
		// The leg to the other media server is found by its HA uuid (the call's uuid); state 2: no clean-up.
		assertView(200, put("/conference/team/event/ev3/kick/" + b, null));
		assertEquals(List.of("conference team kick 3"), sent(FS1));

		// Refreshes the member rows after the kicks, so callA is no longer found among the
		// members.
		recordMembers("team");
		JsonNode noMember = assertView(500, put("/conference/team/event/ev4/kick/callA", null));
		assertEquals("Error getting the conference member details for the callid:", noMember.path("response").asText());
		assertView(500, put("/conference/team/event/ev4/kick/nocall", null));
		assertView(500, put("/conference/nosuch/event/ev4/kick/callA", null));
		// None of the failed kicks sent anything to FS1.
		assertEquals(List.of(), sent(FS1));
	}

	@Test
	void deleteParksTheCallsAndHangsUpTheLegs() throws Exception {
		String[] t = team("gone");
		String loop = recordMembers("gone").get(0);
		assertView(200, call(HttpMethod.DELETE, "/conference/gone/event/ev2", null));
		// On delete, call A is resumed, flushed and parked, and the leg to FS2 is resumed and
		// killed. Only then are the loopback and inbound legs killed, in that order.
		assertEquals(List.of("uuid_jitterbuffer " + t[0] + " resume", "uuid_setvar_multi " + t[0] + " flush_jb_on_dtx=true",
				"uuid_park_sync " + t[0] + " 2000", "uuid_jitterbuffer " + t[2] + " resume", "uuid_kill " + t[2],
				"uuid_kill " + loop, "uuid_kill " + inb), sent(FS1));
	}

	@Test
	void playIntoAConference() throws Exception {
		// Creates and reports the conference so that inb holds its inbound uuid.
		conference("media");
		String p = "/conference/media/event/ev1/", file = "{\"file\":\"/sounds/hello.wav\"}";
		// Playing sets the thread variables and then broadcasts the file tagged with the event id
		// and the job name.
		sends(p + "play", file, "uuid_setvar_multi INB playfile_in_thread=true;playfile_thread_timeout=3000",
				"uuid_broadcast INB /sounds/hello.wav|event_id=ev1|backend_api=play");
		sends(p + "pausePlay", file, "uuid_fileman INB pause");
		sends(p + "resumePlay", file, "uuid_fileman INB pause");
		sends(p + "stopPlay", file, "uuid_fileman INB stop");
		// Each frequency gets its own segment: v=-10 from dcb1 or dcb2, then %(2000,0,freq,0) from
		// the duration and the frequency.
		sends(p + "playTone", "{\"freq1\":\"440\",\"freq2\":\"480\",\"duration\":\"2000\",\"dcb1\":\"-10\",\"dcb2\":\"-10\"}",
				"uuid_broadcast INB tone_stream://v=-10;%(2000,0,440,0);v=-10;%(2000,0,480,0);|event_id=ev1|backend_api=playTone");
		// The RINGING type ignores the frequencies and plays the fixed cadence
		// %(2000,4000,440,480) with loops=-1.
		sends(p + "playTone", "{\"type\":\"RINGING\"}",
				"uuid_broadcast INB tone_stream://%(2000,4000,440,480);loops=-1|event_id=ev1|backend_api=playTone");
		sends(p + "stopPlayTone", "{}", "uuid_fileman INB stop");
		// TTS transfers the inbound leg to an inline list of set and speak applications ending in
		// park. The space inside the SSML is written as an escaped \\s.
		sends(p + "playTTS", "{\"ssml\":\"<speak>Hello all</speak>\"}", "uuid_transfer INB set:tts_engine=unimrcp:nuance5-mrcp2,"
				+ "set:tts_voice=jennifer,set:current_eventid=ev1,speak:<speak>Hello\\\\sall</speak>,park inline");
		sends(p + "stopPlayTTS", null, "uuid_setvar_multi INB current_eventid=ev1", "uuid_break INB");
		// Unlike a call's startMoh, the conference version does not park first.
		sends(p + "startMoh", "{\"moh\":\"/sounds/moh.wav\"}", "uuid_setvar_multi INB playfile_in_thread=true;playfile_thread_timeout=3000",
				"uuid_setvar_multi INB moh_status=startMoh;current_eventid=ev1", "uuid_broadcast INB phrase:play_moh:/sounds/moh.wav");
		// stopMoh records the status, breaks all playback and then queries current_application.
		sends(p + "stopMoh", "{\"moh\":\"/sounds/moh.wav\"}", "uuid_setvar_multi INB moh_status=stopMoh;current_eventid=ev1",
				"uuid_break INB all", "uuid_getvar INB current_application");

		// Rejected requests: a file with a space (500), a tone without a duration (404), startMoh
		// without moh (404) and an unknown conference (500).
		assertView(500, put(p + "play", "{\"file\":\"/sounds/a b.wav\"}"));
		assertView(404, put(p + "playTone", "{\"freq1\":\"440\"}"));
		assertView(404, put(p + "startMoh", "{}"));
		assertView(500, put("/conference/nosuch/event/ev1/play", file));
		// None of the rejected requests reached FS1.
		assertEquals(List.of(), sent(FS1));
	}

	@Test
	void recogniseSpeechInAConference() throws Exception {
		conference("asr");
		String p = "/conference/asr/event/ev1/", grammar = "\"recgParams\":[{\"grammar\":\"builtin:grammar/digits\",\"content-id\":\"digits\"}]";
		// Common prefix of both recognition jobs: ASR event flags, engine init, start-recognize
		// false and define-grammar true.
		String asr = "uuid_transfer INB set:fire_asr_events=true,set:detect_speech_close_asr=true,set:asr_event_id=ev1,"
				+ "detect_speech:init\\\\sunimrcp:nuance5-mrcp2,detect_speech:param\\\\sstart-recognize\\\\sfalse,"
				+ "detect_speech:param\\\\sdefine-grammar\\\\strue,";
		String on = "detect_speech:grammar\\\\sinline:builtin:grammar/digits\\\\sdigits,detect_speech:grammaron\\\\sdigits,detect_speech:resume,";
		// Each request header becomes a detect_speech:param line ahead of the grammar, grammaron
		// and resume steps.
		sends(p + "startRecg", "{\"headers\":{\"No-Input-Timeout\":\"5000\"}," + grammar + "}",
				asr + "detect_speech:param\\\\sNo-Input-Timeout\\\\s5000," + on + "park inline");
		// playAndRecg sets the thread variables first, then plays the file tagged with playEventId
		// pe1 instead of the job's event id.
		sends(p + "playAndRecg", "{" + grammar + ",\"playEventId\":\"pe1\",\"file\":\"/sounds/menu.wav\"}",
				"uuid_setvar_multi INB playfile_in_thread=true;playfile_thread_timeout=3000",
				asr + on + "playback:/sounds/menu.wav|event_id=pe1|backend_api=play,park inline");
		sends(p + "stopRecg", null, "uuid_transfer INB detect_speech:stop,park inline");
		sends(p + "startInputTimers", null, "uuid_transfer INB detect_speech:start-input-timers,park inline");

		// startRecg without grammars answers 500 with this message.
		assertEquals("Insufficient params in conference startRecg api", assertView(500, put(p + "startRecg", "{}")).path("response").asText());
		// playAndRecg without a file answers 500.
		assertView(500, put(p + "playAndRecg", "{" + grammar + "}"));
		assertEquals(List.of(), sent(FS1));
	}

	@Test
	void recordAConference() throws Exception {
		conference("rec");
		String p = "/conference/rec/event/ev1/", file = "{\"file\":\"/rec/rec.wav\"}";
		assertView(200, put(p + "record", "{\"file\":\"/rec/rec.wav\",\"vccRecordInfo\":\"info1\",\"recMaxSilence\":\"3000\",\"recMaxTime\":\"600\"}"));
		List<String> sent = sent(FS1);
		// recMaxSilence 3000 becomes RECORD_FINAL_TIMEOUT_MS=3000. The comment is URL-encoded and
		// carries the inbound uuid, the conference, the event and dom1's vcc_url.
		assertTrue(sent.get(0).startsWith("uuid_setvar_multi " + inb + " RECORD_FINAL_TIMEOUT_MS=3000;RECORD_INITIAL_TIMEOUT_MS=0;"
				+ "playback_delimiter=|;RECORD_COMMENT=uuid=" + inb + "&conf_id=rec&event_id=ev1&vcc_url=http%3A%2F%2F127.0.0.1%3A9090%2Fvcc%2F"
				+ "&name=RECORD_DONE&playfile=%2Frec%2Frec.wav%7Cevent_id%3Dev1%7Cbackend_api%3Drecord&"), sent.get(0));
		assertTrue(sent.get(0).endsWith("&RECORD_IN_G711=false"), sent.get(0));
		// recMaxTime 600 is passed as the uuid_record time limit.
		assertEquals("uuid_record " + inb + " start /rec/rec.wav|event_id=ev1|backend_api=record 600", sent.get(1));
		// vccRecordInfo is stored and returned as recordInfo by the get job.
		assertEquals("info1", read(rest.getForObject("/conference/rec/get", String.class)).path("recordInfo").asText());

		// Pause and resume go through the conference's recording command, while stop uses
		// uuid_record on the inbound leg.
		sends(p + "pauseRecord", file, "conference rec recording pause /rec/rec.wav");
		sends(p + "resumeRecord", file, "conference rec recording resume /rec/rec.wav");
		sends(p + "stopRecord", file, "uuid_record INB stop /rec/rec.wav");

		// A file with a semicolon, a non-numeric recMaxTime and a spaced stopRecord file each
		// answer 400; a spaced pauseRecord file answers 500.
		assertView(400, put(p + "record", "{\"file\":\"/rec/a;b.wav\"}"));
		assertView(400, put(p + "record", "{\"file\":\"/rec/a.wav\",\"recMaxTime\":\"ten\"}"));
		assertView(400, put(p + "stopRecord", "{\"file\":\"/rec/a b.wav\"}"));
		assertView(500, put(p + "pauseRecord", "{\"file\":\"/rec/a b.wav\"}"));
		assertEquals(List.of(), sent(FS1));
	}

	@Test
	void aConferenceOfAnotherRegionIsServedThere() throws Exception {
		// Adds a LON point of presence whose media server is FS2.
		addLonPop(FS2);
		// lonA has no inbound uuid, while lonB has inbLonB.
		seedConference("lonA", FS2, "LON", null);
		seedConference("lonB", FS2, "LON", "inbLonB");
		List<String> received;
		try (var front = new HttpRecorder(POP_ADDRESS, port, "{\"httpResponseCode\":200}")) {
			received = front.received;
			String body = "{\"file\":\"/s/x.wav\",\"moh\":\"/s/m.wav\"}";
			assertView(200, put("/conference/lonA/event/e1/play", body));
			assertView(200, put("/conference/lonA/event/e1/startMoh", body));
			// play goes to the region first; startMoh is done here when the inbound uuid is known.
			assertView(200, put("/conference/lonB/event/e1/play", body));
			assertView(200, put("/conference/lonB/event/e1/startMoh", body));
			assertView(200, call(HttpMethod.GET, "/conference/lonA/get", null));
			assertView(200, put("/conference/lonA/event/e1/pauseRecord", body));
			assertView(200, call(HttpMethod.DELETE, "/conference/lonA/event/e1", null));
		}
		// Forwarded: both of lonA's media jobs, lonB's play, and lonA's get and delete. lonB's
		// startMoh and lonA's pauseRecord are absent.
		assertEquals(List.of("PUT /voiceAPIService/conference/lonA/event/e1/play {\"file\":\"/s/x.wav\",\"moh\":\"/s/m.wav\"}",
				"PUT /voiceAPIService/conference/lonA/event/e1/startMoh {\"file\":\"/s/x.wav\",\"moh\":\"/s/m.wav\"}",
				"PUT /voiceAPIService/conference/lonB/event/e1/play {\"file\":\"/s/x.wav\",\"moh\":\"/s/m.wav\"}",
				"GET /voiceAPIService/conference/lonA/get ", "DELETE /voiceAPIService/conference/lonA/event/e1 "), received);
		// Ran locally on FS2: lonB's music on hold through its inbound uuid, and lonA's recording
		// pause through the conference name.
		assertEquals(List.of("uuid_setvar_multi inbLonB playfile_in_thread=true;playfile_thread_timeout=3000",
				"uuid_setvar_multi inbLonB moh_status=startMoh;current_eventid=e1", "uuid_broadcast inbLonB phrase:play_moh:/s/m.wav",
				"conference lonA recording pause /s/x.wav"), sent(FS2));
		// lonA's row is removed here after the delete is forwarded, so only lonB remains.
		assertEquals(List.of("lonB"), jdbc.queryForList("SELECT conferenceUid FROM StateConference", String.class));
	}

	@Test
	void createAddAndKickFollowTheRegionOfTheCalls() throws Exception {
		addLonPop(FS2);
		// callL lives on FS2 in region LON; callA lives on FS1 with no region.
		String l = dialog(FS2, "callL", "2001", "LON"), a = dialog(FS1, "callA", "1001", "");
		List<String> received;
		try (var front = new HttpRecorder(POP_ADDRESS, port, "{\"httpResponseCode\":200}")) {
			received = front.received;
			JsonNode created = assertView(200, put("/domain/dom1/event/ev1/createConference", "{\"confName\":\"far\",\"list\":\"callL\"}"));
			assertEquals("conferenceId:far", created.path("responseMessage").asText());
			assertView(200, put("/conference/far/event/ev2/add", "{\"list\":\"callA,callL\"}"));
			assertView(200, put("/conference/far/event/ev3/kick/callL", null));
		}
		// Create goes to LON with coreIp FS2 added. add resolves each call to
		// uuid:mediaServer:toUser in newlist, and the kick is forwarded with no body.
		assertEquals(List.of("PUT /voiceAPIService/domain/dom1/event/ev1/createConference {\"confName\":\"far\",\"list\":\"callL\",\"coreIp\":\"" + FS2 + "\"}",
				"PUT /voiceAPIService/conference/far/event/ev2/add {\"list\":\"callA,callL\",\"newlist\":\"" + a + ":" + FS1 + ":1001," + l + ":" + FS2 + ":2001\"}",
				"PUT /voiceAPIService/conference/far/event/ev3/kick/callL "), received);
		// The conference is stored with region LON and FS2 as its media server.
		assertEquals("LON " + FS2, jdbc.queryForObject("SELECT CONCAT(region, ' ', INET_NTOA(ipv4)) FROM StateConference WHERE conferenceUid='far'", String.class));
		// Only this region's call is parked here before the forward; the kicked call is parked where it is.
		assertEquals(List.of("uuid_park_sync " + a + " 2000", "uuid_jitterbuffer " + a + " resume"), sent(FS1));
		// The kicked callL is flushed, resumed and parked on FS2.
		assertEquals(List.of("uuid_setvar_multi " + l + " flush_jb_on_dtx=true", "uuid_jitterbuffer " + l + " resume",
				"uuid_transfer " + l + " park inline"), sent(FS2));
	}

	@Test
	void untilFreeSwitchReportsTheConferenceNothingIsSent() throws Exception {
		assertView(200, put("/domain/dom1/event/ev1/createConference", "{\"confName\":\"wait\"}"));
		sent(FS1);
		dialog(FS1, "callA", "1001", "");
		// Before the report no media server is known, so play and add answer 500.
		assertView(500, put("/conference/wait/event/ev2/play", "{\"file\":\"/s/x.wav\"}"));
		assertView(500, put("/conference/wait/event/ev2/add", "{\"list\":\"callA\"}"));
		// Media server known, inbound uuid not: the local jobs that need it answer an empty body.
		jdbc.update("UPDATE StateConference SET ipv4=INET_ATON(?) WHERE conferenceUid='wait'", FS1);
		// Each of these jobs answers 200 with no body while the inbound uuid is still missing.
		for (String job : List.of("play", "startMoh", "playTTS", "startRecg", "record", "stopRecord")) {
			ResponseEntity<String> r = put("/conference/wait/event/ev2/" + job, "{\"file\":\"/s/x.wav\",\"moh\":\"m\",\"ssml\":\"s\"}");
			assertEquals(200, r.getStatusCodeValue(), job);
			assertEquals(null, r.getBody(), job);
		}
		assertEquals(null, call(HttpMethod.DELETE, "/conference/wait/event/ev2", null).getBody());
		// Nothing at all was sent to FS1 during these attempts.
		assertEquals(List.of(), sent(FS1));
		// Errors the code raises answer JSON through BaseController.
		assertEquals("ConferenceAddCanNotFindList", assertView(404, put("/conference/wait/event/ev2/add", "{}")).path("response").asText());
		assertEquals(404, put("/conference/wait/event/ev2/add", "{}").getStatusCodeValue());
		// Creating with a list that names an unknown call answers error 1000001.
		assertError(1000001, put("/domain/dom1/event/ev3/createConference", "{\"confName\":\"x\",\"list\":\"nocall\"}"));
	}

	// --- FreeSWITCH's part and helpers ---

	/** Creates the conference and reports it as its loopback leg does. */
	void conference(String name) throws Exception {
		// Uses event ev0, the same event id that report() sends in its update_conference.
		assertView(200, put("/domain/dom1/event/ev0/createConference", "{\"confName\":\"" + name + "\"}"));
		report(name);
	}

	/** The other leg of the conference's loopback (the inbound uuid) reports the conference. */
	void report(String name) throws Exception {
		// A fresh inbound uuid in each run keeps conferences created in earlier tests apart.
		inb = "inb-" + UUID.randomUUID();
		// Opens the -b side of the loopback with the inbound uuid, so that a channel exists for
		// later commands.
		FreeSwitch.api(FS1, "originate {origination_uuid=" + inb + "}loopback/CONFLOOP-" + name + "-b &park()");
		assertView(200, call(HttpMethod.GET, "/update_conference?name=" + name + "&ipv4=" + FS1 + "&uuid=" + inb + "&conf_id=" + name
				+ "&backend_api=createConference&event_id=ev0&vcc_url=&inboundUuid=" + inb, null));
		// Drains the log so the originate is not counted by later checks.
		sent(FS1);
	}

	/** An answered inbound call with its dialog; returns its uuid. */
	String dialog(String fs, String callId, String toUser, String region) throws Exception {
		// Adds a random suffix so channels from other tests never share a uuid.
		String uuid = callId + "-" + UUID.randomUUID();
		FreeSwitch.channel(fs, uuid);
		addDialog(fs, callId, uuid, toUser, region);
		return uuid;
	}

	/** The dialog of a channel, as FreeSWITCH reports it */
	void addDialog(String fs, String callId, String uuid, String toUser, String region) throws Exception {
		// Reports the dialog with empty SIP tags and the given region; an empty region leaves the
		// call in this region.
		assertView(200, call(HttpMethod.GET, "/add_sip_dialog?ipv4=" + fs + "&call_id=" + callId + "&uuid=" + uuid + "&sip_to_user=" + toUser
				+ "&sip_to_host=h&sip_to_tag=&sip_from_user=caller&sip_from_host=h&sip_from_tag=&contact_user=caller&contact_host="
				+ "&state=confirmed&direction=inbound&profile_name=external&hostname=fs&contact=&presence_id=&presence_data="
				+ "&call_info=&rcd=&call_info_state=&domain_uid=dom1&region=" + region, null));
		// Drains the log so the callback's commands stay out of later checks.
		sent(fs);
	}

	/**
	 * A conference on FS1 with call A of FS1 and call B of FS2 added; FreeSWITCH reports the leg it
	 * opened to FS2 (the service marked it state 2 with B's uuid as HA uuid). Returns {a, b, leg}.
	 */
	String[] team(String name) throws Exception {
		conference(name);
		String a = dialog(FS1, "callA", "1001", ""), b = dialog(FS2, "callB", "1002", "");
		assertView(200, put("/conference/" + name + "/event/ev1/add", "{\"list\":\"callA,callB\"}"));
		List<String> fs1 = sent(FS1);
		// A is parked and then moved into the conference. A new leg is originated from FS1 to B's
		// media server, carrying B's uuid as backend_virtual_uuid.
		assertEquals(List.of("uuid_park_sync " + a + " 2000", "uuid_jitterbuffer " + a + " resume",
				"uuid_setvar_multi " + a + " flush_jb_on_dtx=true", "uuid_transfer " + a + "  conference:" + name + " inline",
				"originate {origination_caller_id_name=" + b + ",origination_caller_id_number='FS',hangup_after_conference=true,conf_id="
						+ name + ",backend_virtual_uuid=" + b + ",sip_h_X-Domain=dom1,jitterbuffer_msec=120:200:20,flush_jb_on_dtx=true}"
						+ "sofia/sipinterface/1002@" + FS2 + " &park()"), fs1.subList(0, 5));
		// The sixth command is "uuid_transfer LEG  conference:…", so the second space-separated
		// word is the new leg's uuid.
		String leg = fs1.get(5).split(" ")[1];
		// The transfer of the leg must be the last command FS1 got.
		assertEquals(List.of("uuid_transfer " + leg + "  conference:" + name + " inline"), fs1.subList(5, fs1.size()));
		// On FS2, B is only parked and has its jitter buffer resumed.
		assertEquals(List.of("uuid_park_sync " + b + " 2000", "uuid_jitterbuffer " + b + " resume"), sent(FS2));
		// FreeSWITCH reports the leg while the originate runs and the service then marks it (state 2,
		// HA uuid B); the stand-in answers at once, so the leg is reported after and given those marks.
		addDialog(FS1, "legB", leg, "1002", "");
		// Marks the leg with state 2 and B as its HA uuid, as the service would have done.
		jdbc.update("UPDATE StateDialog SET state=2, haUuid=? WHERE uuid=?", b, leg);
		return new String[] { a, b, leg };
	}

	/** Writes the members FS1 lists for the conference as FreeSWITCH does; returns their uuids. */
	List<String> recordMembers(String name) throws Exception {
		// Clears the old rows first, so repeated calls reflect FS1's current list.
		jdbc.update("DELETE m FROM StateConferenceMember m JOIN StateConference c ON c.conferenceId=m.conferenceId WHERE c.conferenceUid=?", name);
		List<String> uuids = new ArrayList<>();
		// Each list line is split on ';'. Field 0 is the member id and field 2 is the uuid, so a
		// line such as "2;…;uuid-a" stores member 2.
		for (String line : FreeSwitch.api(FS1, "conference " + name + " list").split("\n")) {
			String[] f = line.split(";");
			jdbc.update("INSERT INTO StateConferenceMember (conferenceId, uuid, id) SELECT conferenceId, ?, ? FROM StateConference WHERE conferenceUid=?",
					f[2], Integer.parseInt(f[0]), name);
			uuids.add(f[2]);
		}
		// Drains the list command from the log.
		sent(FS1);
		return uuids;
	}

	void seedConference(String name, String fs, String region, String inbound) {
		// Inserts the conference directly under dom1's domain id, with no create job; inbound may
		// be null.
		jdbc.update("INSERT INTO StateConference (domainId, conferenceUid, ipv4, region, inboundUuid) "
				+ "SELECT domainId, ?, INET_ATON(?), ?, ? FROM ConfigDomain WHERE domainUid='dom1'", name, fs, region, inbound);
	}

	ResponseEntity<String> put(String path, String json) {
		return call(HttpMethod.PUT, path, json);
	}

	void sends(String path, String json, String... commands) throws Exception {
		assertView(200, put(path, json));
		// The expected commands are joined, have INB replaced by inb and are split again, so a
		// command must not contain a newline. The path serves as the failure message.
		assertEquals(List.of(String.join("\n", commands).replace("INB", inb).split("\n")), sent(FS1), path);
	}

	/** The commands the media server got since the last call, then clears its log */
	static List<String> sent(String fs) throws Exception {
		// The log is read before it is cleared, so the commands returned are the ones since the
		// previous drain.
		List<String> log = FreeSwitch.log(fs);
		FreeSwitch.clearLog(fs);
		return log;
	}
}
