/*
 * Covers SIP providers, which may point at a codec profile, and the per-provider mapping of SIP
 * error codes to result strings. Requests name codecs and providers by their uid, while the views
 * carry numeric row ids, so the tests look the expected id up in ConfigCodecProfiles or
 * ConfigSipProviders. Duplicate adds, missing rows and unknown providers are answered with 500
 * views, while a blank field is answered with 400.
 */
package com.syratec.voiceAPIService.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.syratec.voiceAPIService.support.ApiTestBase;

class SipProviderControllerTest extends ApiTestBase {

	@Test
	void providerLifecycle() throws Exception {
		// The codec profile has to exist before p1 can name it as codecId.
		assertView(200, call(HttpMethod.POST, "/codec/c1", "{\"codecs\":\"opus\",\"flag\":\"0\",\"ptime\":\"20\",\"ptype\":\"0\"}"));
		assertView(200, call(HttpMethod.POST, "/provider/p1", "{\"name\":\"Carrier A\",\"flags\":\"1\",\"fromUser\":\"fu\","
				+ "\"fromDomain\":\"fd\",\"toDomain\":\"td\",\"codecId\":\"c1\",\"inboundDelay\":\"200\"}"));
		assertView(200, call(HttpMethod.POST, "/rs/svc/provider/p2", "{\"name\":\"Carrier B\",\"flags\":\"0\"}"));
		assertView(200, call(HttpMethod.PUT, "/provider/p2", "{\"name\":\"Carrier B2\",\"inboundDelay\":\"50\"}"));

		JsonNode provider = read(rest.getForObject("/provider/p1", String.class));
		assertEquals("Carrier A", provider.path("name").asText());
		// The view gives codecId as c1's numeric row id rather than the uid that was sent.
		assertEquals(jdbc.queryForObject("SELECT codecId FROM ConfigCodecProfiles WHERE codecUid='c1'", Long.class),
				provider.path("codecId").asLong());
		provider = read(rest.getForObject("/provider/p2", String.class));
		assertEquals("Carrier B2", provider.path("name").asText());
		// inboundDelay was sent as the string "50" and comes back as a number.
		assertEquals(50, provider.path("inboundDelay").asInt());

		// A second add of the same uid is refused, answered as an error, and leaves the first.
		assertView(500, call(HttpMethod.POST, "/provider/p1", "{\"name\":\"Other\"}"));
		assertEquals("Carrier A", read(rest.getForObject("/provider/p1", String.class)).path("name").asText());

		assertView(200, call(HttpMethod.DELETE, "/provider/p2", null));
		// A deleted provider's GET has no body, so getForObject returns null.
		assertNull(rest.getForObject("/provider/p2", String.class));
		// Updating or deleting a provider that is not there fails.
		assertView(500, call(HttpMethod.PUT, "/provider/p2", "{\"name\":\"Carrier B3\"}"));
		assertView(500, call(HttpMethod.DELETE, "/provider/p2", null));
	}

	@Test
	void providerErrorCodesLifecycle() throws Exception {
		assertView(200, call(HttpMethod.POST, "/provider/p1", "{\"name\":\"Carrier A\",\"flags\":\"1\"}"));
		// The SIP code is the path variable, and providerId names the provider by its uid.
		assertView(200, call(HttpMethod.POST, "/providerErrorCodes/486", "{\"resultString\":\"BUSY\",\"providerId\":\"p1\"}"));
		assertView(200, call(HttpMethod.POST, "/rs/svc/providerErrorCodes/503", "{\"resultString\":\"UNAVAILABLE\",\"providerId\":\"p1\"}"));
		assertView(200, call(HttpMethod.PUT, "/providerErrorCodes/486", "{\"resultString\":\"USER_BUSY\",\"providerId\":\"p1\"}"));

		JsonNode code = read(rest.getForObject("/providerErrorCodes/486", String.class));
		assertEquals("USER_BUSY", code.path("resultString").asText());
		assertEquals(jdbc.queryForObject("SELECT providerId FROM ConfigSipProviders WHERE providerUid='p1'", Long.class),
				code.path("providerId").asLong());

		// An unknown provider is refused.
		assertView(500, call(HttpMethod.POST, "/providerErrorCodes/404", "{\"resultString\":\"NF\",\"providerId\":\"nosuch\"}"));
		// The refused add stored nothing under 404.
		assertNull(rest.getForObject("/providerErrorCodes/404", String.class));
		// An update needs both fields, and a code that is there.
		assertView(400, call(HttpMethod.PUT, "/providerErrorCodes/486", "{\"resultString\":\" \",\"providerId\":\"p1\"}"));
		assertEquals("USER_BUSY", read(rest.getForObject("/providerErrorCodes/486", String.class)).path("resultString").asText());
		// 404 has no row because its add above was refused.
		assertView(500, call(HttpMethod.PUT, "/providerErrorCodes/404", "{\"resultString\":\"NF\",\"providerId\":\"p1\"}"));

		assertView(200, call(HttpMethod.DELETE, "/providerErrorCodes/503", null));
		assertNull(rest.getForObject("/providerErrorCodes/503", String.class));
		assertView(500, call(HttpMethod.DELETE, "/providerErrorCodes/503", null));
	}
}
