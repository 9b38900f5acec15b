package com.syratec.voiceAPIService.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import com.syratec.voiceAPIService.support.ApiTestBase;
import com.syratec.voiceAPIService.support.FreeSwitch;

/**
 * Calls as FreeSWITCH reports them: a channel on a media server of the stand-in and the
 * service's state callbacks. Domain dom1 (vccUrl http://127.0.0.1:9090/vcc/) exists.
 */
abstract class CallTestSupport extends ApiTestBase {

	/** Channels stay in the shared stand-in, so every test names its own. */
	final String id = UUID.randomUUID().toString().substring(0, 8);

	@BeforeEach
	void domain() throws Exception {
		addDomain("dom1", "0");
	}

	/** The uuid of call "a@x": id + "-a" */
	String uuid(String callId) {
		return id + "-" + callId.split("@")[0];
	}

	/** A parked channel and its dialog (add_sip_dialog); returns the uuid. */
	String newCall(String address, String callId, String toUser, String direction) throws Exception {
		String uuid = uuid(callId);
		FreeSwitch.channel(address, uuid);
		assertView(200, dialogCallback("add_sip_dialog", address, callId, "confirmed", toUser, direction, ""));
		return uuid;
	}

	String newCall(String address, String callId) throws Exception {
		return newCall(address, callId, "18005550100", "inbound");
	}

	/** GET /add_sip_dialog or /update_sip_dialog as FreeSWITCH sends it; the tags are t-/f-callId. */
	ResponseEntity<String> dialogCallback(String api, String address, String callId, String state, String toUser,
			String direction, String extra) {
		return call(HttpMethod.GET, "/" + api + "?ipv4=" + address + "&call_id=" + callId + "&uuid=" + uuid(callId)
				+ "&sip_to_user=" + toUser + "&sip_to_host=x&sip_to_tag=t-" + callId + "&sip_from_user=14155550100"
				+ "&sip_from_host=y&sip_from_tag=f-" + callId + "&contact_user=" + toUser + "&contact_host=" + address
				+ "&state=" + state + "&direction=" + direction + "&profile_name=sipinterface&hostname=fs&contact=c"
				+ "&presence_id=p&presence_data=d&call_info=i&rcd=r&call_info_state=s&domain_uid=dom1" + extra, null);
	}

	/** The later callbacks that store the contact host and the SIP tags, which invite-with-replaces needs. */
	void iwrReady(String address, String callId) throws Exception {
		assertView(200, dialogCallback("update_sip_dialog", address, callId, "confirmed", "18005550100", "inbound", ""));
		assertView(200, dialogCallback("update_sip_dialog", address, callId, "confirmed", "18005550100", "inbound",
				"&five9_number_in_iwr=true"));
	}

	ResponseEntity<String> put(String path, String json) {
		return call(HttpMethod.PUT, path, json);
	}

	/** A PUT whose path goes out as written, so that an escape in it (%3B) reaches the service as its character. */
	ResponseEntity<String> putEncoded(String path, String json) {
		return call(HttpMethod.PUT, URI.create(path), json);
	}

	/** The commands the media server got since clearLogs, with this test's id written as "ID". */
	List<String> log(String address) throws Exception {
		return FreeSwitch.log(address).stream().map(line -> line.replace(id, "ID")).toList();
	}

	/** An answer from a model's throwExceptionModel: the HTTP status and the body carry the code. */
	void assertModelError(int code, String response, ResponseEntity<String> answer) throws Exception {
		assertEquals(code, answer.getStatusCodeValue(), answer.getBody());
		assertEquals(response, assertView(code, answer).path("response").asText());
	}

	String column(String column, String uuid) {
		return jdbc.queryForObject("SELECT " + column + " FROM StateDialog WHERE uuid=?", String.class, uuid);
	}
}
