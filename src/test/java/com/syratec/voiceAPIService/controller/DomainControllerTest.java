/*
 * Drives the domain endpoints through ApiTestBase's helpers and checks the results through the
 * service's own GET views. A domain added under /domain and another under /rs/svc/domain show up
 * in one list, so both path prefixes reach the same handlers. A second test checks that changes to
 * a domain whose global is "1" are forwarded to the front end of another region of the farm. The
 * last test checks that each invalid request is refused with its own error code and leaves the
 * stored domains as they were.
 */
package com.syratec.voiceAPIService.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.syratec.voiceAPIService.support.ApiTestBase;
import com.syratec.voiceAPIService.support.HttpRecorder;

class DomainControllerTest extends ApiTestBase {

	@Test
	void domainLifecycle() throws Exception {
		addDomain("dom1", "0");
		assertView(200, call(HttpMethod.POST, "/rs/svc/domain/dom2", "{\"domainId\":\"dom2\",\"farmId\":\"farm1\","
				+ "\"domainName\":\"Two\",\"vccUrl\":\"http://127.0.0.1:9090/two/\",\"global\":\"0\",\"referTransfer\":1}"));
		addUser("u1", "dom1");

		// The list is compared as exact JSON, so both the order and the absence of any other
		// domain matter.
		assertEquals("[\"dom1\",\"dom2\"]", rest.getForObject("/domains", String.class));
		JsonNode domain = read(rest.getForObject("/domain/dom1", String.class));
		assertEquals("farm1", domain.path("farmId").asText());
		// The name is the one addDomain gives, "Name " followed by the id, as this assertion
		// expects.
		assertEquals("Name dom1", domain.path("domainName").asText());
		// The domain's users come back nested in its view; u1 is the only user added.
		assertEquals("u1", domain.path("users").path(0).path("userId").asText());

		// A partial PUT changes only what it carries.
		assertView(200, call(HttpMethod.PUT, "/domain/dom2", "{\"vccUrl\":\"http://127.0.0.1:9091/new/\",\"global\":\"0\"}"));
		domain = read(rest.getForObject("/rs/svc/domain/dom2", String.class));
		assertEquals("http://127.0.0.1:9091/new/", domain.path("vccUrl").asText());
		assertEquals("Two", domain.path("domainName").asText());

		assertView(200, call(HttpMethod.DELETE, "/domain/dom2", null));
		assertEquals("[\"dom1\"]", rest.getForObject("/domains", String.class));
		// Deleting a domain that is already gone is answered with 500.
		assertView(500, call(HttpMethod.DELETE, "/domain/dom2", null));
	}

	@Test
	void globalDomainIsReplicatedToThePopsOfItsFarm() throws Exception {
		// Another region's front end, as FEManager.getPopUrl addresses it.
		List<String> received;
		// The recorder listens where the service addresses the other region's front end; received
		// is kept outside the block so it can be checked after the recorder is closed.
		try (HttpRecorder pop = new HttpRecorder(POP_ADDRESS, 8080, "{\"httpResponseCode\":200}")) {
			received = pop.received;
			// Adds region LON to farm1, so the farm has another POP for the service to forward to.
			addLonPop(FS2);
			// The local domain is added too, but the count of three below leaves room only for the
			// global domain's POST, PUT and DELETE.
			addDomain("local", "0");
			addDomain("global", "1");
			assertView(200, call(HttpMethod.PUT, "/domain/global", "{\"vccUrl\":\"http://127.0.0.1:9091/g/\",\"global\":\"1\"}"));
			assertView(200, call(HttpMethod.DELETE, "/domain/global", null));
		}
		// One request for each change of the global domain, in the order the changes were made.
		assertEquals(3, received.size(), received.toString());
		assertTrue(received.get(0).startsWith("POST /voiceAPIService/domain/global {"), received.get(0));
		assertTrue(received.get(0).contains("\"global\":\"1\""), received.get(0));
		assertTrue(received.get(1).startsWith("PUT /voiceAPIService/domain/global {"), received.get(1));
		assertTrue(received.get(2).startsWith("DELETE /voiceAPIService/domain/global"), received.get(2));
	}

	@Test
	void domainValidation() throws Exception {
		addDomain("dom1", "0");
		// Each request below breaks a single rule: a domainId that already exists, a vccUrl that
		// is not a URL, an unknown farm, a global of "2", and a name of 52 characters; each
		// assertion pins the error code the service answers with.
		assertError(2100006, call(HttpMethod.POST, "/domain/dom1", "{\"domainId\":\"dom1\",\"farmId\":\"farm1\","
				+ "\"domainName\":\"D\",\"vccUrl\":\"http://x/\",\"global\":\"0\"}"));
		assertError(2100005, call(HttpMethod.POST, "/domain/dom3", "{\"domainId\":\"dom3\",\"farmId\":\"farm1\","
				+ "\"domainName\":\"D\",\"vccUrl\":\"not a url\",\"global\":\"0\"}"));
		assertError(2000028, call(HttpMethod.POST, "/domain/dom3", "{\"domainId\":\"dom3\",\"farmId\":\"nofarm\","
				+ "\"domainName\":\"D\",\"vccUrl\":\"http://x/\",\"global\":\"0\"}"));
		assertError(2100009, call(HttpMethod.POST, "/domain/dom3", "{\"domainId\":\"dom3\",\"farmId\":\"farm1\","
				+ "\"domainName\":\"D\",\"vccUrl\":\"http://x/\",\"global\":\"2\"}"));
		assertError(2100004, call(HttpMethod.PUT, "/domain/dom1", "{\"domainName\":\"" + "n".repeat(52) + "\",\"global\":\"0\"}"));
		assertError(2100001, call(HttpMethod.GET, "/domain/nosuch", null));
		// None of the refused requests added a domain.
		assertEquals("[\"dom1\"]", rest.getForObject("/domains", String.class));
	}
}
