/*
 * Covers the user CRUD endpoints: create, list, read, replace and delete, plus the numeric error
 * id returned for each invalid body. The /users list shows which uids currently exist after each
 * change.
 */
package com.syratec.voiceAPIService.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.syratec.voiceAPIService.support.ApiTestBase;

class UserControllerTest extends ApiTestBase {

	@Test
	void userLifecycle() throws Exception {
		addDomain("dom1", "0");
		addUser("u1", "dom1");
		assertView(200, call(HttpMethod.POST, "/rs/svc/user/u2",
				"{\"domainId\":\"dom1\",\"firstName\":\"Bob\",\"lastName\":\"Ray\",\"type\":\"2\"}"));

		// The listing is a JSON array of user uids only.
		assertEquals("[\"u1\",\"u2\"]", rest.getForObject("/users", String.class));
		JsonNode user = read(rest.getForObject("/user/u2", String.class));
		assertEquals("dom1", user.path("domainId").asText());
		assertEquals("Bob", user.path("firstName").asText());
		// type is posted as the string 2 but read back as a number.
		assertEquals(2, user.path("type").asInt());

		// Posting an existing user replaces it.
		assertView(200, call(HttpMethod.POST, "/user/u2",
				"{\"domainId\":\"dom1\",\"firstName\":\"Rob\",\"lastName\":\"Ray\",\"type\":\"2\"}"));
		assertEquals("Rob", read(rest.getForObject("/user/u2", String.class)).path("firstName").asText());

		assertView(200, call(HttpMethod.DELETE, "/user/u1", null));
		assertEquals("[\"u2\"]", rest.getForObject("/users", String.class));
	}

	@Test
	void userValidation() throws Exception {
		addDomain("dom1", "0");
		// The ids are 2200011 for an unknown domain, 2200017 for a missing firstName and 2200013
		// for a non-numeric type; reading an unknown user gives 2200016.
		assertError(2200011, call(HttpMethod.POST, "/user/u1",
				"{\"domainId\":\"nodom\",\"firstName\":\"A\",\"lastName\":\"B\",\"type\":\"1\"}"));
		assertError(2200017, call(HttpMethod.POST, "/user/u1",
				"{\"domainId\":\"dom1\",\"lastName\":\"B\",\"type\":\"1\"}"));
		assertError(2200013, call(HttpMethod.POST, "/user/u1",
				"{\"domainId\":\"dom1\",\"firstName\":\"A\",\"lastName\":\"B\",\"type\":\"admin\"}"));
		assertError(2200016, call(HttpMethod.GET, "/user/u1", null));
		// Deleting a missing user gives a 500 ResponseView, unlike the 404 for a missing station.
		assertView(500, call(HttpMethod.DELETE, "/user/u1", null));
	}
}
