package com.syratec.voiceAPIService.controller;

import static org.junit.jupiter.api.Assertions.fail;

import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.syratec.voiceAPIService.support.ApiTestBase;
import com.syratec.voiceAPIService.support.FreeSwitch;
import com.syratec.voiceAPIService.support.HttpRecorder;

/**
 * Helpers for the dialling, station and VCC tests: call legs reported as FreeSWITCH reports them,
 * commands awaited in the stand-in's log, and another region (LON) whose front end records what
 * the service forwards to it.
 */
abstract class DialingTestBase extends ApiTestBase {

	static final String GATEWAYS = "sofia/gateway/${distributor outbound-gateways ${sofia profile sipinterface gwlist down}}/";
	static final String AGENT_GATEWAYS = "sofia/gateway/${distributor agent-gateways ${sofia profile sipinterface gwlist down}}/";
	/** The outbound proxy of the LON POP. */
	static final String LON_PROXY = "127.0.0.99";

	@LocalServerPort
	int port;

	JsonNode put(int code, String path, String json) throws Exception {
		return assertView(code, call(HttpMethod.PUT, path, json));
	}

	/** The first command this media server got that starts with prefix (dials are sent from a background thread). */
	String command(String address, String prefix) throws Exception {
		return commands(address, prefix, 1).get(0);
	}

	/** The commands starting with prefix, once there are at least count of them. */
	List<String> commands(String address, String prefix, int count) throws Exception {
		for (int i = 0;; i++) {
			List<String> lines = FreeSwitch.log(address).stream().filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
			if (lines.size() >= count) {
				return lines;
			} else if (i == 50) {
				return fail(address + " did not get " + count + " x " + prefix + ": " + FreeSwitch.log(address));
			}
			Thread.sleep(100);
		}
	}

	List<String> log(String address) throws Exception {
		Thread.sleep(300);
		return FreeSwitch.log(address);
	}

	/** A call leg as FreeSWITCH reports it: a parked channel and /add_sip_early_dialog. Returns its uuid. */
	String leg(String address, String callId, boolean answered, String domainUid, String toUser, String region) throws Exception {
		String uuid = callId + "-" + UUID.randomUUID();
		FreeSwitch.channel(address, uuid);
		String url = "http://127.0.0.1:" + port + "/voiceAPIService/add_sip_early_dialog?ipv4=" + address + "&call_id=" + callId
				+ "&uuid=" + uuid + "&state=" + (answered ? "confirmed" : "early") + "&domain_uid=" + domainUid
				+ "&user_uid=&direction=outbound&sip_to_user=" + toUser.replace("+", "%2B") + "&region=" + region;
		assertView(200, rest.getForEntity(URI.create(url), String.class));
		return uuid;
	}

	void addStation(String stationUid, String json) throws Exception {
		assertView(200, call(HttpMethod.POST, "/station/" + stationUid, json));
	}

	/** Region LON of farm1: media server FS2, front end POP_ADDRESS; returns that front end, listening on this service's port. */
	HttpRecorder lonPop() throws Exception {
		addLonPop(LON_PROXY);
		return new HttpRecorder(POP_ADDRESS, port, "{\"httpResponseCode\":200}");
	}
}
