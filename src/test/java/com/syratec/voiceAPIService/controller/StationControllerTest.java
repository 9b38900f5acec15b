/*
 * Covers the station CRUD endpoints and their validation. Stations of each type are created, read
 * back through the REST API and checked against the type code stored in ConfigStation. A second
 * station with the same sip username replaces the first. Each rejected body is matched to its
 * numeric error id. A failed add must leave an existing station with the same uid untouched.
 */
package com.syratec.voiceAPIService.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.syratec.voiceAPIService.support.ApiTestBase;

class StationControllerTest extends ApiTestBase {

	@Test
	void stationLifecycleForEachType() throws Exception {
		addDomain("dom1", "0");
		assertView(200, call(HttpMethod.POST, "/codec/c1", "{\"codecs\":\"g711u\",\"flag\":\"1\",\"ptime\":\"20\",\"ptype\":\"101\"}"));
		assertView(200, call(HttpMethod.POST, "/station/s1",
				"{\"domainId\":\"dom1\",\"stationType\":\"softphone\",\"sipUsername\":1001,\"ha1\":\"abc\",\"codecId\":\"c1\"}"));
		// The /rs/svc prefix creates the station in the same way as the bare path.
		assertView(200, call(HttpMethod.POST, "/rs/svc/station/s2",
				"{\"domainId\":\"dom1\",\"stationType\":\"pstn\",\"number\":\"+14155550111\"}"));
		assertView(200, call(HttpMethod.POST, "/station/s3.gw",
				"{\"domainId\":\"dom1\",\"stationType\":\"gateway\",\"uri\":\"gw@127.0.0.12\"}"));

		JsonNode softphone = read(rest.getForObject("/station/s1", String.class));
		assertEquals(1001, softphone.path("sipUsername").asLong());
		assertEquals("c1", softphone.path("codecId").asText());
		assertEquals("+14155550111", read(rest.getForObject("/station/s2", String.class)).path("number").asText());
		assertEquals("gw@127.0.0.12", read(rest.getForObject("/station/s3.gw", String.class)).path("uri").asText());
		// Stored type codes are 3 for softphone, 2 for pstn and 1 for gateway.
		assertEquals(3, jdbc.queryForObject("SELECT type FROM ConfigStation WHERE stationUid='s1'", Integer.class));
		assertEquals(2, jdbc.queryForObject("SELECT type FROM ConfigStation WHERE stationUid='s2'", Integer.class));
		assertEquals(1, jdbc.queryForObject("SELECT type FROM ConfigStation WHERE stationUid='s3.gw'", Integer.class));

		// A new station with the same sip username replaces the old one.
		assertView(200, call(HttpMethod.POST, "/station/s4",
				"{\"domainId\":\"dom1\",\"stationType\":\"softphone\",\"sipUsername\":1001,\"ha1\":\"def\"}"));
		// s4 takes over sip username 1001, so s1 is removed and reading it gives 2400002, the same
		// id as reading the deleted s2.
		assertError(2400002, call(HttpMethod.GET, "/station/s1", null));

		assertView(200, call(HttpMethod.DELETE, "/station/s2", null));
		assertError(2400002, call(HttpMethod.GET, "/station/s2", null));
	}

	@Test
	void stationValidation() throws Exception {
		addDomain("dom1", "0");
		// Each rejection is a 500 JSONRuntime body: 2400008 for an unknown stationType, 2400021
		// for an unknown domain, 2400004 for a negative sip username and 2400014 for a gateway
		// without a uri.
		assertError(2400008, call(HttpMethod.POST, "/station/s1", "{\"domainId\":\"dom1\",\"stationType\":\"fax\"}"));
		assertError(2400021, call(HttpMethod.POST, "/station/s1",
				"{\"domainId\":\"nodom\",\"stationType\":\"pstn\",\"number\":\"+14155550111\"}"));
		assertError(2400004, call(HttpMethod.POST, "/station/s1",
				"{\"domainId\":\"dom1\",\"stationType\":\"softphone\",\"sipUsername\":-5,\"ha1\":\"abc\"}"));
		assertError(2400014, call(HttpMethod.POST, "/station/s1", "{\"domainId\":\"dom1\",\"stationType\":\"gateway\"}"));
		// Deleting a missing station answers with a 404 ResponseView, not the 500 validation body.
		JsonNode notFound = assertView(404, call(HttpMethod.DELETE, "/station/s1", null));
		assertEquals("StationDeleteCanNotFindStationId", notFound.path("response").asText());
	}

	@Test
	void invalidAddKeepsTheStationItWouldReplace() throws Exception {
		addDomain("dom1", "0");
		assertView(200, call(HttpMethod.POST, "/station/s1", "{\"domainId\":\"dom1\",\"stationType\":\"pstn\",\"number\":\"+14155550111\"}"));
		assertError(2400008, call(HttpMethod.POST, "/station/s1", "{\"domainId\":\"dom1\",\"stationType\":\"fax\"}"));
		assertError(2400014, call(HttpMethod.POST, "/station/s1", "{\"domainId\":\"dom1\",\"stationType\":\"gateway\"}"));
		// Validation runs before the old s1 would be replaced, so its number is still readable
		// after both failures.
		assertEquals("+14155550111", read(rest.getForObject("/station/s1", String.class)).path("number").asText());
	}
}
