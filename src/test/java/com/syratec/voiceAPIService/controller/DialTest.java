/*
 * Tests the dial and dialAndRecord jobs for a domain and for a user, through the helpers of
 * DialingTestBase. put checks the expected status and returns the JSON answer. command returns the
 * originate that FS1 or FS2 logged with a given prefix, and GATEWAYS is the default dial-string
 * route. The tests check the originate variables, the record comment and answer time, the error
 * names, the AMD and proxy dial strings, and which dials are forwarded to the LON point of
 * presence.
 */
package com.syratec.voiceAPIService.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.syratec.voiceAPIService.support.HttpRecorder;

/** Outbound dialling for a domain (J9) and for a user (J10). */
class DialTest extends DialingTestBase {

	/**
	 * The JSON is left open so each test can append fields and the closing brace. timeout 30000 ms
	 * becomes leg_progress_timeout=30 and originate_timeout=30.
	 */
	static final String NUMBER = "{\"number\":\"+14155550100\",\"ani\":\"+14155550199\",\"timeout\":\"30000\"";

	@Test
	void domainDialAndDialAndRecord() throws Exception {
		addDomain("dom1", "0");
		put(200, "/domain/dom1/event/e1/dial", NUMBER + ",\"vccCallID\":\"v1\"}");
		String dial = command(FS1, "expand originate ");
		assertTrue(dial.startsWith("expand originate {leg_progress_timeout=30,originate_timeout=30,"), dial);
		assertTrue(dial.contains(",origination_caller_id_number=+14155550199,backend_api=dial,event_id=e1,"
				+ "vcc_url=http://127.0.0.1:9090/vcc/,domain_uid=dom1,"), dial);
		assertTrue(dial.contains(",vcc_call_id=v1,") && dial.contains(",to_user=+14155550100,"), dial);
		// By default the number is dialled through GATEWAYS, and the answered call is parked.
		assertTrue(dial.endsWith("}" + GATEWAYS + "+14155550100 &park()"), dial);

		put(200, "/domain/dom1/event/e2/dialAndRecord", NUMBER + ",\"recordEventId\":\"r2\",\"recordParams\":"
				+ "{\"file\":\"/rec/a.wav\",\"recMaxTime\":\"60\",\"vccUrl\":\"http://127.0.0.1:9090/rec/\"}}");
		String record = command(FS1, "expand originate {leg_progress_timeout=30,originate_timeout=30,hangup_after_bridge=false,"
				+ "park_after_bridge=true,ignore_early_media=true,sip_cid_type=pid,origination_caller_id_name=_undef_,"
				+ "origination_caller_id_number=+14155550199,backend_api=dialAndRecord,event_id=e2,");
		assertTrue(record.contains(",origination_uuid="), record);
		// The record comment carries the request's vccUrl and the record event id.
		assertTrue(record.contains(",RECORD_COMMENT=user_id=&conf_id=&event_id=r2&vcc_url=http%3A%2F%2F127.0.0.1%3A9090%2Frec%2F&"), record);
		// recMaxTime 60 is written as +61 in the record_session answer action.
		assertTrue(record.contains(",execute_on_answer='record_session::/rec/a.wav|event_id=e2|backend_api=dialAndRecord +61',"), record);
	}

	@Test
	void userDialAndDialAndRecord() throws Exception {
		addDomain("dom1", "0");
		addUser("u1", "dom1");
		put(200, "/user/u1/event/e3/dial", NUMBER + "}");
		String dial = command(FS1, "expand originate ");
		assertTrue(dial.contains(",backend_api=dial,event_id=e3,vcc_url=http://127.0.0.1:9090/vcc/,domain_uid=dom1,"), dial);
		assertTrue(dial.endsWith("}" + GATEWAYS + "+14155550100 &park()"), dial);

		put(200, "/rs/svc/user/u1/event/e4/dialAndRecord", NUMBER + ",\"recordParams\":{\"file\":\"/rec/b.wav\",\"recMaxTime\":\"9\"}}");
		String record = command(FS1, "expand originate {leg_progress_timeout=30,originate_timeout=30,hangup_after_bridge=false,"
				+ "park_after_bridge=true,ignore_early_media=true,sip_cid_type=pid,origination_caller_id_name=_undef_,"
				+ "origination_caller_id_number=+14155550199,backend_api=dialAndRecord,event_id=e4,");
		// Without a vccUrl in recordParams, dom1's vccUrl is used, and without recordEventId the
		// job's own event id e4 is used.
		assertTrue(record.contains("&event_id=e4&vcc_url=http%3A%2F%2F127.0.0.1%3A9090%2Fvcc%2F&"), record);
		// recMaxTime 9 becomes +10.
		assertTrue(record.contains(",execute_on_answer='record_session::/rec/b.wav|event_id=e4|backend_api=dialAndRecord +10',"), record);
	}

	@Test
	void dialMistakes() throws Exception {
		addDomain("dom1", "0");
		String missing = "DomainDialCanNotFindDomainIdOrNumberOrAniOrTimeout";
		// A dial missing its timeout, or missing its number, answers 404 with this name; so does
		// dialAndRecord for an unknown user.
		assertEquals(missing, put(404, "/domain/dom1/event/e1/dial", "{\"number\":\"+14155550100\",\"ani\":\"+1415\"}").path("response").asText());
		assertEquals(missing, put(404, "/domain/dom1/event/e1/dial", "{\"ani\":\"+1415\",\"timeout\":1000}").path("response").asText());
		assertEquals(missing, put(404, "/user/nouser/event/e1/dialAndRecord", NUMBER + "}").path("response").asText());
		// An unknown domain answers 500.
		put(500, "/domain/nodom/event/e1/dial", NUMBER + "}");
		assertEquals("DomainDialUnrecognizedType", put(404, "/domain/dom1/event/e1/dial", NUMBER + ",\"type\":\"video\"}").path("response").asText());
		// An ani that contains a comma or '=' answers 400.
		assertEquals("DomainDialInvalidNumberOrAni", put(400, "/domain/dom1/event/e1/dial",
				"{\"number\":\"+14155550100\",\"ani\":\"+1415,x=y\",\"timeout\":\"30000\"}").path("response").asText());
		// None of the failed dials reached FS1.
		assertEquals(List.of(), log(FS1));
	}

	@Test
	void proxyAndAnsweringMachineDialStrings() throws Exception {
		addDomain("dom1", "0");
		// With the feature off for every domain, dials go to sofia/sipinterface at FS1 instead of
		// through GATEWAYS.
		disableToAll("MULTIPLE_SBC_FOR_OUTBOUND");
		put(200, "/domain/dom1/event/a1/dial", NUMBER + ",\"type\":\"amd\",\"analyzeTime\":\"1000\"}");
		String amd = command(FS1, "expand originate ");
		// The type amd is passed on, and the request's analyzeTime 1000 appears as 3500.
		assertTrue(amd.contains(",type=amd,") && amd.contains(",analyzeTime=3500,"), amd);
		// An AMD dial ends with " 777" instead of parking.
		assertTrue(amd.endsWith("}sofia/sipinterface/+14155550100@" + FS1 + " 777"), amd);

		clearLogs();
		put(200, "/domain/dom1/event/a2/dial", NUMBER + ",\"proxy\":\"127.0.0.97\"}");
		String dial = command(FS1, "expand originate ");
		// A proxy given in the request becomes the host of the SIP dial string.
		assertTrue(dial.endsWith("}sofia/sipinterface/+14155550100@127.0.0.97 &park()"), dial);
	}

	@Test
	void dialRoutingBetweenRegions() throws Exception {
		addDomain("dom1", "0");
		addDomain("gdom", "1");
		String lonCall = "lon-call", localCall = "local-call";
		// lonCall is on FS1 with region LON; localCall is on FS2 with region SCL; both are in the
		// domain gdom.
		leg(FS1, lonCall, true, "gdom", "x", "LON");
		leg(FS2, localCall, true, "gdom", "x", "SCL");
		List<String> forwarded;
		try (HttpRecorder pop = lonPop()) {
			forwarded = pop.received;
			// The first providerIp that is a POP's outbound proxy takes the dial to that POP.
			put(200, "/domain/gdom/event/p1/dial", NUMBER + ",\"providerIp\":\"127.0.0.98," + LON_PROXY + "\"}");
			// A loopback number whose connecting call lives in another region goes back to that region.
			put(200, "/domain/gdom/event/p2/dial", NUMBER.replace("+14155550100", "+15550002") + ",\"connectingCallId\":\"" + lonCall + "\"}");
			// Local: providerIp 0, a domain that is not global, a connecting call of this region.
			put(200, "/domain/gdom/event/p3/dial", NUMBER + ",\"providerIp\":\"0\"}");
			put(200, "/domain/dom1/event/p4/dial", NUMBER + ",\"providerIp\":\"" + LON_PROXY + "\"}");
			put(200, "/domain/gdom/event/p5/dial", NUMBER.replace("+14155550100", "+15550005") + ",\"connectingCallId\":\"" + localCall + "\"}");
		}
		// Only p1 and p2 are forwarded, and p3 to p5 are placed locally.
		assertEquals(2, forwarded.size(), forwarded.toString());
		assertTrue(forwarded.get(0).startsWith("PUT /voiceAPIService/domain/gdom/event/p1/dial {"), forwarded.get(0));
		// The forwarded body gains the matching proxy, coreIp FS2 of that point of presence, and
		// domainUid.
		assertTrue(forwarded.get(0).contains("\"proxy\":\"" + LON_PROXY + "\",\"coreIp\":\"" + FS2 + "\",\"domainUid\":\"gdom\""), forwarded.get(0));
		assertTrue(forwarded.get(1).startsWith("PUT /voiceAPIService/domain/gdom/event/p2/dial {"), forwarded.get(1));
		// p3 and p4 are placed on FS1 even though p4 names LON's proxy, because dom1 is not
		// global.
		String local = String.join("\n", commands(FS1, "expand originate ", 2));
		assertTrue(local.contains(",event_id=p3,") && local.contains(",event_id=p4,"), local);
		// The connecting call's media server places the loopback call, which names this service as its core.
		String loopback = command(FS2, "expand originate ");
		assertTrue(loopback.contains(",event_id=p5,") && loopback.contains(",sip_h_X-Core-Server=127.0.0.1,sip_h_X-Domain=gdom,"), loopback);
	}
}
