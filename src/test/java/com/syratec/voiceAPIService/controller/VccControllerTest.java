/*
 * Checks that cancelling a VCC's unanswered calls kills only the ringing legs of that VCC's domain
 * in this region, on every media server. Answered calls, calls of another domain and calls in
 * another region are left alone. The response reports how many calls were cancelled.
 */
package com.syratec.voiceAPIService.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.syratec.voiceAPIService.support.FreeSwitch;

/** Cancelling a VCC's unanswered calls (J32). */
class VccControllerTest extends DialingTestBase {

	@Test
	void cancelUnansweredCallsOfTheVcc() throws Exception {
		addDomain("dom1", "0");
		// dom2 has its own vccUrl, so its call is picked by the second request and not the first.
		assertView(200, call(HttpMethod.POST, "/domain/dom2", "{\"domainId\":\"dom2\",\"farmId\":\"farm1\","
				+ "\"domainName\":\"Two\",\"vccUrl\":\"http://127.0.0.1:9091/two/\",\"global\":\"0\"}"));
		String ringing1 = leg(FS1, "ring-1", false, "dom1", "+14155550100", "SCL");
		String ringing2 = leg(FS2, "ring-2", false, "dom1", "+14155550101", "SCL");
		leg(FS1, "answered", true, "dom1", "+14155550102", "SCL");
		String otherVcc = leg(FS1, "other-vcc", false, "dom2", "+14155550103", "SCL");
		leg(FS1, "other-region", false, "dom1", "+14155550104", "LON");
		clearLogs();

		// 9090 picks dom1's two ringing SCL legs, one on each server; cause busy is sent as
		// USER_BUSY.
		assertEquals("Sent disconnect request for 2 unanswered calls",
				put(200, "/vcc/9090/cancelUnanswered", "{\"cause\":\"busy\"}").path("response").asText());
		assertEquals(List.of("uuid_kill " + ringing1 + " USER_BUSY"), FreeSwitch.log(FS1));
		assertEquals(List.of("uuid_kill " + ringing2 + " USER_BUSY"), FreeSwitch.log(FS2));

		clearLogs();
		assertEquals("Sent disconnect request for 1 unanswered calls",
				put(200, "/rs/svc/vcc/two/cancelUnanswered", null).path("response").asText());
		assertEquals(List.of("uuid_kill " + otherVcc), FreeSwitch.log(FS1));
		assertEquals(List.of(), FreeSwitch.log(FS2));
		// An unknown VCC still answers 200.
		put(200, "/vcc/nosuchvcc/cancelUnanswered", null);
	}
}
