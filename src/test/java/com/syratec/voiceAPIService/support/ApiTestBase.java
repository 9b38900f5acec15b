package com.syratec.voiceAPIService.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The application as the start builds it, on the test database, with every table but the farm
 * emptied before each test.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
public abstract class ApiTestBase {

	private static final String[] TABLES = { "ConfigPop", "ConfigDomain", "ConfigUser", "ConfigNumber",
			"ConfigStation", "ConfigCodecProfiles", "ConfigSipProviders", "ConfigSipProviderErrorCodes",
			"ConfigSound", "ConfigFeature", "StateDialog", "StateConference", "StateConferenceMember",
			"StateRegistration" };

	/** The farm's media server and a second one. */
	protected static final String FS1 = FreeSwitch.ADDRESSES.get(0), FS2 = FreeSwitch.ADDRESSES.get(1);

	/** Another region's front end, from -Dpop.address (default 127.0.0.2). */
	protected static final String POP_ADDRESS = System.getProperty("pop.address", "127.0.0.2");

	@Autowired
	protected TestRestTemplate rest;

	@Autowired
	protected JdbcTemplate jdbc;

	@BeforeEach
	void emptyTables() throws Exception {
		for (String table : TABLES) {
			jdbc.update("DELETE FROM " + table);
		}
		jdbc.update("UPDATE ConfigFarm SET coreVip=?, beVip=?, outboundProxy=?, stationRegistrar=? WHERE farmUid='farm1'",
				FS1, FS1, FS1, FS1);
		FreeSwitch.start();
		clearLogs();
	}

	protected void clearLogs() throws Exception {
		FreeSwitch.clearLog(FS1);
		FreeSwitch.clearLog(FS2);
	}

	/** Region LON of farm1: its front end at POP_ADDRESS, its media server FS2. */
	protected void addLonPop(String outboundProxy) {
		jdbc.update("INSERT INTO ConfigPop (farmId, region, coreVip, feVip, outboundProxy) "
				+ "SELECT farmId, 'LON', ?, ?, ? FROM ConfigFarm WHERE farmUid='farm1'", FS2, POP_ADDRESS, outboundProxy);
	}

	protected void disableToAll(String feature) throws Exception {
		assertView(200, call(HttpMethod.PUT, "/feature/" + feature + "_TOALL/disableToAll", null));
	}

	protected ResponseEntity<String> call(HttpMethod method, String path, String json) {
		return rest.exchange(path, method, jsonBody(json), String.class);
	}

	/** As call, with the path sent as written, so that an escape in it (%3B) reaches the service as its character. */
	protected ResponseEntity<String> call(HttpMethod method, URI path, String json) {
		return rest.exchange(path, method, jsonBody(json), String.class);
	}

	private HttpEntity<String> jsonBody(String json) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		return new HttpEntity<>(json, headers);
	}

	protected JsonNode read(String json) throws Exception {
		return new ObjectMapper().readTree(json);
	}

	/** Asserts a ResponseView body with this code. */
	protected JsonNode assertView(int code, ResponseEntity<String> response) throws Exception {
		JsonNode view = read(response.getBody());
		assertEquals(code, view.path("httpResponseCode").asInt(), response.getBody());
		return view;
	}

	/** Asserts the HTTP 500 JSONRuntime body of a failed validation. */
	protected void assertError(long id, ResponseEntity<String> response) throws Exception {
		assertEquals(500, response.getStatusCodeValue(), response.getBody());
		assertEquals(id, read(response.getBody()).path("id").asLong(), response.getBody());
	}

	protected void addDomain(String domainUid, String global) throws Exception {
		assertView(200, call(HttpMethod.POST, "/domain/" + domainUid, "{\"domainId\":\"" + domainUid
				+ "\",\"farmId\":\"farm1\",\"domainName\":\"Name " + domainUid
				+ "\",\"vccUrl\":\"http://127.0.0.1:9090/vcc/\",\"global\":\"" + global + "\"}"));
	}

	protected void addUser(String userUid, String domainUid) throws Exception {
		assertView(200, call(HttpMethod.POST, "/user/" + userUid, "{\"domainId\":\"" + domainUid
				+ "\",\"firstName\":\"First\",\"lastName\":\"Last\",\"type\":\"1\"}"));
	}
}
