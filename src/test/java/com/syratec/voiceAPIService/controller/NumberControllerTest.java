/*
 * Adds numbers for a user of a domain under both /number and /rs/svc/number, reads one back and
 * deletes the other. The validation cases differ only in the number: missing, then of 5, 23 and 7
 * digits, each answered with its own error code.
 */
package com.syratec.voiceAPIService.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.syratec.voiceAPIService.support.ApiTestBase;

class NumberControllerTest extends ApiTestBase {

	@Test
	void numberLifecycle() throws Exception {
		addDomain("dom1", "0");
		addUser("u1", "dom1");
		assertView(200, call(HttpMethod.POST, "/number/n1",
				"{\"userId\":\"u1\",\"number\":\"+14155550100\",\"intlCode\":1,\"countryCode\":1,\"areaCode\":415}"));
		assertView(200, call(HttpMethod.POST, "/rs/svc/number/n2",
				"{\"userId\":\"u1\",\"number\":\"+442071234567\",\"intlCode\":44,\"countryCode\":44,\"areaCode\":20}"));

		JsonNode number = read(rest.getForObject("/number/n2", String.class));
		assertEquals("u1", number.path("userId").asText());
		assertEquals("+442071234567", number.path("number").asText());
		assertEquals(44, number.path("intlCode").asInt());

		assertView(200, call(HttpMethod.DELETE, "/number/n1", null));
		// Getting a deleted number gives the same error code, 2300004, as deleting a number that
		// never existed below.
		assertError(2300004, call(HttpMethod.GET, "/number/n1", null));
		// Deleting n1 left n2 untouched.
		assertEquals("+442071234567", read(rest.getForObject("/number/n2", String.class)).path("number").asText());
	}

	@Test
	void numberValidation() throws Exception {
		addDomain("dom1", "0");
		addUser("u1", "dom1");
		assertError(2300002, call(HttpMethod.POST, "/number/n1", "{\"userId\":\"u1\",\"intlCode\":1}"));
		assertError(2300005, call(HttpMethod.POST, "/number/n1", "{\"userId\":\"u1\",\"number\":\"+12345\"}"));
		assertError(2300006, call(HttpMethod.POST, "/number/n1", "{\"userId\":\"u1\",\"number\":\"+12345678901234567890123\"}"));
		assertError(2300009, call(HttpMethod.POST, "/number/n1", "{\"userId\":\"u1\",\"number\":\"+1415555\"}"));
		assertError(2300004, call(HttpMethod.DELETE, "/number/nosuch", null));
	}
}
