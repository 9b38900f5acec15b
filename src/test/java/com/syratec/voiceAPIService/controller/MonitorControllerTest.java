/*
 * Boots the whole application on a random port without the ApiTestBase helpers and checks the
 * endpoints under /v1: heartbeat, build version, request telemetry, API docs and CSRF. The CSRF
 * test reads the expected token straight from the embedded Tomcat's session store, found through
 * the web server context, because the denied response carries a session cookie rather than the
 * token. It also checks that an API path outside /v1 is not refused for lacking a token.
 */
package com.syratec.voiceAPIService.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.test.context.ActiveProfiles;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class MonitorControllerTest {

	@Autowired
	TestRestTemplate rest;

	@Autowired
	ServletWebServerApplicationContext context;

	@Test
	void heartbeatAndBuildVersion() {
		assertEquals("OK", rest.getForObject("/v1/heartbeat", String.class));
		assertEquals("13.1.240 Fri Jul 11 15:55:01 UTC 2025", rest.getForObject("/v1/buildVersion", String.class));
	}

	@Test
	void csrfIsCheckedOnV1Only() {
		// A POST with no session and no token is refused with 403, and that same request opens the
		// session whose cookie comes back.
		ResponseEntity<String> denied = rest.postForEntity("/v1/csrf", null, String.class);
		assertEquals(HttpStatus.FORBIDDEN, denied.getStatusCode());
		assertTrue(denied.getBody().contains("Invalid CSRF Token"));

		// The session that the denied request opened holds the token, as a client given it would.
		String cookie = denied.getHeaders().getFirst(HttpHeaders.SET_COOKIE).split(";")[0];
		// The cookie reads "JSESSIONID=<id>", so the session id is what follows that prefix.
		String token = sessionToken(cookie.substring("JSESSIONID=".length()));
		HttpHeaders headers = new HttpHeaders();
		headers.add(HttpHeaders.COOKIE, cookie);
		headers.add("X-CSRF-TOKEN", token);
		assertEquals("Valid csrf " + token,
				rest.postForObject("/v1/csrf", new HttpEntity<>(headers), String.class));
		// The header token passes the check, and the reply shows the _csrf parameter,
		// HTML-escaped, instead of the token.
		assertEquals("Valid csrf &lt;b&gt;x&lt;/b&gt;",
				rest.postForObject("/v1/csrf?_csrf={t}", new HttpEntity<>(headers), String.class, "<b>x</b>"));

		headers.remove("X-CSRF-TOKEN");
		// With the header gone, the same token given as the _csrf parameter is accepted.
		assertEquals("Valid csrf " + token,
				rest.postForObject("/v1/csrf?_csrf={t}", new HttpEntity<>(headers), String.class, token));

		// Other instances of this service and FreeSWITCH send no token to the API paths.
		assertTrue(rest.exchange("/domain/nosuchdomain", HttpMethod.DELETE, null, String.class)
				.getStatusCode() != HttpStatus.FORBIDDEN);
	}

	@Test
	void telemetryStatsCountRequests() throws Exception {
		// Reading the count first keeps the test independent of heartbeats made by other tests;
		// each call adds one, so two calls add two.
		long before = heartbeatCount();
		rest.getForObject("/v1/heartbeat", String.class);
		rest.getForObject("/v1/heartbeat", String.class);
		assertEquals(before + 2, heartbeatCount());
	}

	@Test
	void swaggerUiShowsTheControllers() {
		ResponseEntity<String> page = rest.getForEntity("/swagger-ui/", String.class);
		assertEquals(HttpStatus.OK, page.getStatusCode());
		assertTrue(page.getBody().contains("swagger-ui"));
		// The docs list /v1/heartbeat and a domain-controller entry, so the controllers are picked
		// up.
		String docs = rest.getForObject("/v2/api-docs", String.class);
		assertTrue(docs.contains("/v1/heartbeat"));
		assertTrue(docs.contains("domain-controller"));
	}

	private long heartbeatCount() throws Exception {
		JsonNode stats = new ObjectMapper().readTree(rest.getForObject("/v1/telemetryStats", String.class));
		// When no heartbeat has been counted yet, path yields a missing node, whose asLong is 0.
		return stats.path("GET /v1/heartbeat").path("count").asLong();
	}

	private String sessionToken(String sessionId) {
		// The application is mounted as the host child /voiceAPIService, whose manager holds the
		// sessions.
		Context app = (Context) ((TomcatWebServer) context.getWebServer()).getTomcat().getHost()
				.findChild("/voiceAPIService");
		try {
			// findSession declares IOException, turned here into an unchecked exception so the
			// helper needs no throws clause.
			Session session = app.getManager().findSession(sessionId);
			return ((CsrfToken) session.getSession().getAttribute("_csrf")).getToken();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
