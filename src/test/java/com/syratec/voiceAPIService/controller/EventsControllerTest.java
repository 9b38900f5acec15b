/*
 * Inserts StateDialog rows directly, then sends FreeSWITCH-style events through PUT /event/... and
 * checks both the table and what is relayed to the VCC URL carried in each event body. An
 * HttpRecorder plays the VCC and records each request it gets, so the tests can check the order
 * and content of the relays. Hangup events remove their dialog row and relay a status name or
 * cause, while an unbridge event clears the bridge links of both legs.
 */
package com.syratec.voiceAPIService.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.syratec.voiceAPIService.support.ApiTestBase;
import com.syratec.voiceAPIService.support.HttpRecorder;

class EventsControllerTest extends ApiTestBase {

	private void dialog(String callId, String uuid) {
		// Every row shares domain dom1, region SCL, state 1 and direction 1, so only callId and
		// uuid tell the rows apart.
		jdbc.update("INSERT INTO StateDialog (ipv4, callId, uuid, state, direction, domainUid, region) "
				+ "VALUES (2130706443, ?, ?, 1, 1, 'dom1', 'SCL')", callId, uuid);
	}

	/**
	 * The event id, user and conference parts of the path are fixed; the helper returns the
	 * responseMessage of the view, such as "Event processed".
	 */
	private String event(String name, String callId, String body) throws Exception {
		return read(call(HttpMethod.PUT, "/event/e1/user/u1/call/" + callId + "/conference/0/dial/name/" + name
				+ "/status/x", body).getBody()).path("responseMessage").asText();
	}

	@Test
	void hangupDeletesTheDialogAndRelaysTheMappedCodeToTheVcc() throws Exception {
		dialog("callA", "uuid-a");
		dialog("callB", "uuid-b");
		assertView(200, call(HttpMethod.POST, "/provider/p1", "{\"name\":\"Carrier\"}"));
		// Maps sip code 486 of provider p1 to CARRIER_BUSY, the status the first relay must carry.
		assertView(200, call(HttpMethod.POST, "/providerErrorCodes/486", "{\"resultString\":\"CARRIER_BUSY\",\"providerId\":\"p1\"}"));
		try (HttpRecorder vcc = new HttpRecorder("127.0.0.1", 0, "OK")) {
			// Closes each event body with the VCC base URL from the recorder and the path of the
			// relay, seen below as "PUT /vcc/events".
			String relay = ",\"vccUrl\":\"" + vcc.url() + "\",\"restUrl\":\"/vcc/events\"}";
			assertEquals("Event processed", event("CHANNEL_HANGUP", "callA",
					"{\"name\":\"CHANNEL_HANGUP\",\"uuid\":\"uuid-a\",\"domain_uid\":\"dom1\",\"sip_code\":\"486\"" + relay));
			// Without a mapping of the provider's, the service's own table names the code.
			event("CHANNEL_HANGUP", "callB", "{\"name\":\"CHANNEL_HANGUP\",\"uuid\":\"uuid-b\",\"sip_code\":\"480\"" + relay);
			// With no sip code the cause goes through.
			event("CHANNEL_HANGUP", "callC", "{\"name\":\"CHANNEL_HANGUP\",\"uuid\":\"nosuch\",\"cause\":\"NORMAL_CLEARING\"" + relay);

			// Three relays are recorded, including one for callC, whose uuid matches no row.
			assertEquals(3, vcc.received.size(), vcc.received.toString());
			assertTrue(vcc.received.get(0).startsWith("PUT /vcc/events {"), vcc.received.get(0));
			assertTrue(vcc.received.get(0).contains("\"status\":\"CARRIER_BUSY\""), vcc.received.get(0));
			assertTrue(vcc.received.get(1).contains("\"status\":\"BUSY\""), vcc.received.get(1));
			assertTrue(vcc.received.get(2).contains("\"cause\":\"NORMAL_CLEARING\""), vcc.received.get(2));
		}
		// Both dialog rows are gone after their hangups.
		assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM StateDialog", Integer.class));
	}

	@Test
	void unbridgeClearsTheBridgeLinks() throws Exception {
		dialog("callA", "uuid-a");
		dialog("callB", "uuid-b");
		jdbc.update("UPDATE StateDialog SET bridgeUuid='uuid-b', bridged=1 WHERE uuid='uuid-a'");
		jdbc.update("UPDATE StateDialog SET bridgeUuid='uuid-a', bridged=1 WHERE uuid='uuid-b'");
		event("CHANNEL_UNBRIDGE", "callA", "{\"name\":\"CHANNEL_UNBRIDGE\",\"uuid\":\"uuid-a\",\"bridge_uuid\":\"uuid-b\"}");
		// A single unbridge on uuid-a clears bridgeUuid and bridged on both legs.
		assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM StateDialog WHERE bridgeUuid IS NOT NULL OR bridged<>0", Integer.class));
		// An event without a body changes nothing.
		assertEquals("Event processed", event("CHANNEL_HANGUP", "callA", null));
		// The hangup without a body left both rows in place.
		assertEquals(2, jdbc.queryForObject("SELECT count(*) FROM StateDialog", Integer.class));
	}
}
