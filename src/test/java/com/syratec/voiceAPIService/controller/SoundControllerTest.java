/*
 * Adds not-available sounds for a domain under both /sound and /rs/svc/sound, updates and deletes
 * them, and checks that an unknown domain or sound is refused with an error code.
 */
package com.syratec.voiceAPIService.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.syratec.voiceAPIService.support.ApiTestBase;

class SoundControllerTest extends ApiTestBase {

	@Test
	void soundLifecycle() throws Exception {
		addDomain("dom1", "0");
		assertView(200, call(HttpMethod.POST, "/sound/snd1/addNotAvailable", "{\"domainId\":\"dom1\",\"path\":\"/sounds/a.wav\"}"));
		assertView(200, call(HttpMethod.POST, "/rs/svc/sound/snd2/addNotAvailable", "{\"domainId\":\"dom1\",\"path\":\"/sounds/b.wav\"}"));
		assertView(200, call(HttpMethod.PUT, "/sound/snd1", "{\"path\":\"/sounds/c.wav\"}"));

		// The GET returns the path as a JSON string, with its quotes.
		assertEquals("\"/sounds/c.wav\"", rest.getForObject("/sound/snd1", String.class));
		assertEquals("\"/sounds/b.wav\"", rest.getForObject("/sound/snd2", String.class));

		assertView(200, call(HttpMethod.DELETE, "/sound/snd2", null));
		// A deleted sound's GET has no body, so getForObject returns null.
		assertNull(rest.getForObject("/sound/snd2", String.class));
	}

	@Test
	void soundValidation() throws Exception {
		// No domain is added in this test, so nodom is unknown.
		assertError(2100001, call(HttpMethod.POST, "/sound/snd1/addNotAvailable", "{\"domainId\":\"nodom\",\"path\":\"/x.wav\"}"));
		assertError(1000002, call(HttpMethod.PUT, "/sound/nosuch", "{\"path\":\"/x.wav\"}"));
	}
}
