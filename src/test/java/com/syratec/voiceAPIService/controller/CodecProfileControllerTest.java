/*
 * Runs a codec profile from creation to deletion through the API. It creates profiles under /codec
 * and /rs/svc/codec, changes one field, reads the profiles back and deletes one. It also checks
 * the error codes returned for a duplicate create and for an empty update.
 */
package com.syratec.voiceAPIService.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.syratec.voiceAPIService.support.ApiTestBase;

class CodecProfileControllerTest extends ApiTestBase {

	@Test
	void codecProfileLifecycle() throws Exception {
		assertView(200, call(HttpMethod.POST, "/codec/c1", "{\"codecs\":\"g711u,g729\",\"flag\":\"1\",\"ptime\":\"20\",\"ptype\":\"101\"}"));
		assertView(200, call(HttpMethod.POST, "/rs/svc/codec/c2", "{\"codecs\":\"opus\",\"flag\":\"0\",\"ptime\":\"0\",\"ptype\":\"0\"}"));
		// A PUT that carries only ptime changes ptime and keeps codecs as opus.
		assertView(200, call(HttpMethod.PUT, "/codec/c2", "{\"ptime\":\"30\"}"));

		JsonNode codec = read(rest.getForObject("/codec/c2", String.class));
		assertEquals("opus", codec.path("codecs").asText());
		assertEquals(30, codec.path("ptime").asInt());
		assertEquals("g711u,g729", read(rest.getForObject("/codec/c1", String.class)).path("codecs").asText());

		assertView(200, call(HttpMethod.DELETE, "/codec/c1", null));
		// After the delete, a GET of c1 returns no body.
		assertNull(rest.getForObject("/codec/c1", String.class));
	}

	@Test
	void codecProfileValidation() throws Exception {
		assertView(200, call(HttpMethod.POST, "/codec/c1", "{\"codecs\":\"opus\",\"flag\":\"0\",\"ptime\":\"20\",\"ptype\":\"0\"}"));
		// Creating c1 a second time answers error 1000004.
		assertError(1000004, call(HttpMethod.POST, "/codec/c1", "{\"codecs\":\"opus\",\"flag\":\"0\",\"ptime\":\"20\",\"ptype\":\"0\"}"));
		// An update with no fields answers error 1000002.
		assertError(1000002, call(HttpMethod.PUT, "/codec/c1", "{}"));
	}
}
