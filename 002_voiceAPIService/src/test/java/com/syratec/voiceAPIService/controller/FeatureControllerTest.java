package com.syratec.voiceAPIService.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.syratec.voiceAPIService.support.ApiTestBase;

class FeatureControllerTest extends ApiTestBase {

	private String list(String which, String domainUid) {
		return rest.getForObject("/feature/" + which + "_FEATURE_LIST/domain/" + domainUid, String.class);
	}

	@Test
	void featureFlags() throws Exception {
		assertTrue(list("ENABLED", "dom1").contains("\"JB_FOR_CALL\""));

		assertView(200, call(HttpMethod.PUT, "/feature/JB_FOR_CALL_TOALL/disableToAll", null));
		assertView(200, call(HttpMethod.PUT, "/rs/svc/feature/REFER_TRANSFER_TOALL/disableToAll", null));
		assertView(200, call(HttpMethod.PUT, "/feature/REFER_TRANSFER_TOALL/enableToAll", null));
		assertView(200, call(HttpMethod.PUT, "/feature/SUPERVISOR_MONITORING/domain/dom1/disable", null));
		assertView(200, call(HttpMethod.PUT, "/feature/JB_FOR_CALL/domain/dom1/enable", null));

		assertEquals("[\"SUPERVISOR_MONITORING\"]", list("DISABLED", "dom1"));
		assertEquals("[\"JB_FOR_CALL\"]", list("DISABLED", "dom2"));
		assertTrue(list("ENABLED", "dom1").contains("\"JB_FOR_CALL\""));
		assertFalse(list("ENABLED", "dom2").contains("\"JB_FOR_CALL\""));

		// Deleting a prefix removes the rows of every domain and the _TOALL row.
		assertView(200, call(HttpMethod.DELETE, "/feature/JB_FOR", null));
		assertEquals("[]", list("DISABLED", "dom2"));
		assertView(400, call(HttpMethod.DELETE, "/feature/JB_FOR", null));
	}

	@Test
	void unknownFeatureName() throws Exception {
		assertView(400, call(HttpMethod.PUT, "/feature/NOT_A_FEATURE_TOALL/enableToAll", null));
		assertView(400, call(HttpMethod.PUT, "/feature/JB_FOR_CALL/enableToAll", null));
	}
}
