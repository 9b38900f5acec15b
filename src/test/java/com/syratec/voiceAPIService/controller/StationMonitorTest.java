/*
 * Checks supervisor monitoring, both against the FreeSWITCH commands sent and against the
 * monitorUuid and monitorMode columns on the supervisor's StateDialog row. When both legs are on
 * one media server, the supervisor's leg is transferred to eavesdrop and later mode changes are
 * sent as DTMF. When the legs are on different servers, a new leg is originated toward the agent
 * and bridged to the supervisor. A final test shows that each kind of bad request fails without
 * touching the media servers.
 */
package com.syratec.voiceAPIService.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.syratec.voiceAPIService.support.FreeSwitch;

/** Supervisor monitoring (J29): a supervisor's leg listens to, whispers to or barges in on an agent's call. */
class StationMonitorTest extends DialingTestBase {

	/**
	 * This is a closed JSON object with the domain fixed to dom1; only the sip username varies.
	 */
	static final String SOFTPHONE = "{\"domainId\":\"dom1\",\"stationType\":\"softphone\",\"sipUsername\":%d,\"ha1\":\"abc\"}";

	/**
	 * queryForMap needs exactly one StateDialog row for the uuid and throws otherwise, so every
	 * caller passes a leg that exists.
	 */
	Map<String, Object> monitor(String uuid) {
		return jdbc.queryForMap("SELECT monitorUuid, monitorMode FROM StateDialog WHERE uuid=?", uuid);
	}

	@Test
	void monitorOnOneMediaServer() throws Exception {
		addDomain("dom1", "0");
		addStation("sup", String.format(SOFTPHONE, 1001));
		addStation("agent", String.format(SOFTPHONE, 1002));
		String sup = leg(FS1, "call-sup", true, "dom1", "1001", "SCL");
		String agent = leg(FS1, "call-agent", true, "dom1", "1002", "SCL");
		clearLogs();

		// Both legs get the event id first; the supervisor's leg is then transferred inline to
		// eavesdrop on the agent's leg, and SILENT is stored as mode 1.
		put(200, "/station/sup/event/m1/monitor/agent/type/SILENT", null);
		assertEquals(List.of("uuid_setvar_multi " + sup + " current_eventid=m1", "uuid_setvar_multi " + agent + " current_eventid=m1",
				"uuid_transfer " + sup + " eavesdrop:" + agent + " inline"), FreeSwitch.log(FS1));
		assertEquals(Map.of("monitorUuid", agent, "monitorMode", 1), monitor(sup));

		// Each row is the requested type, the DTMF digit sent to the supervisor's leg and the
		// stored mode. Lowercase is accepted, and SILENT sends digit 0 but stores mode 1.
		String[][] changes = { { "WHISPER", "2", "2" }, { "BARGEIN", "3", "3" }, { "whisper", "2", "2" }, { "SILENT", "0", "1" } };
		for (String[] change : changes) {
			clearLogs();
			put(200, "/rs/svc/station/sup/event/m2/monitor/agent/type/" + change[0], null);
			// Entry 2 is read because the two event id setvars come first.
			assertEquals("uuid_recv_dtmf " + sup + " " + change[1], FreeSwitch.log(FS1).get(2));
			assertEquals(Integer.valueOf(change[2]), monitor(sup).get("monitorMode"));
		}

		clearLogs();
		put(200, "/station/sup/event/m3/stopMonitor/agent", null);
		// Stopping sets the event id on the supervisor's leg only, parks it with a 2000 argument
		// and clears both columns.
		assertEquals(List.of("uuid_setvar_multi " + sup + " current_eventid=m3", "uuid_park_sync " + sup + " 2000"), FreeSwitch.log(FS1));
		assertNull(monitor(sup).get("monitorUuid"));
		assertEquals(0, monitor(sup).get("monitorMode"));
	}

	@Test
	void monitorAcrossMediaServersForARegisteredSoftphone() throws Exception {
		addDomain("dom1", "0");
		addStation("sup", String.format(SOFTPHONE, 1005));
		addStation("agent", "{\"domainId\":\"dom1\",\"stationType\":\"pstn\",\"number\":\"+14155550111\"}");
		// The supervisor's leg is known by the user of its registered contact, not by its sip username.
		String registration = "/modify_registration?call_id=r5&sip_user=1005&sip_host=h&presence_hosts=&contact=%3Csip:webrtc5@127.0.0.95:5060%3E"
				+ "&status=Registered&rpid=&expires=3600&user_agent=&server_user=&server_host=&profile_name=&hostname="
				+ "&network_ip=127.0.0.95&network_port=5060&uac_ip=&uac_port=&sip_username=&sip_realm=&mwi_user=&mwi_host="
				+ "&orig_server_host=&orig_hostname=&sub_host=";
		// The registration report is sent as an absolute URI, so the escaped angle brackets in
		// contact reach the service as written.
		assertView(200, rest.getForEntity(URI.create("http://127.0.0.1:" + port + "/voiceAPIService" + registration), String.class));
		String sup = leg(FS2, "call-sup", true, "dom1", "webrtc5", "SCL");
		String agent = leg(FS1, "call-agent", true, "dom1", "+14155550111", "SCL");
		clearLogs();

		put(200, "/station/sup/event/m1/monitor/agent/type/SILENT", null);
		// The agent's server only receives the event id; all the call work happens on the
		// supervisor's server.
		assertEquals(List.of("uuid_setvar_multi " + agent + " current_eventid=m1"), FreeSwitch.log(FS1));
		List<String> log = FreeSwitch.log(FS2);
		assertEquals(3, log.size(), log.toString());
		// The new leg dials the agent's pstn number at FS1 with opus, caller id FS_monitor and
		// call_type=monitor, which marks it as a monitor leg.
		assertTrue(log.get(1).startsWith("originate {sip_from_uri='FS_Monitor',origination_caller_id_name='FS_monitor',"
				+ "origination_caller_id_number='FS_monitor',hangup_after_bridge=true,jitterbuffer_msec=120:200:20,"
				+ "codec_string=\\'opus@48000h@20i\\',"), log.get(1));
		assertTrue(log.get(1).endsWith(",call_type=monitor,event_id=m1,backend_api=monitor,sip_h_X-Domain=dom1}"
				+ "sofia/sipinterface/+14155550111@" + FS1 + " &park()"), log.get(1));
		// The supervisor is bridged to the leg just originated.
		String[] bridge = log.get(2).split(" ");
		assertEquals("uuid_bridge " + sup, bridge[0] + " " + bridge[1]);
		// Reading call_type on the third token confirms that the bridge joins the supervisor to
		// the leg that was just originated.
		assertEquals("monitor", FreeSwitch.api(FS2, "uuid_getvar " + bridge[2] + " call_type"));
		assertEquals(Map.of("monitorUuid", agent, "monitorMode", 1), monitor(sup));
	}

	@Test
	void monitorMistakes() throws Exception {
		addDomain("dom1", "0");
		addStation("sup", String.format(SOFTPHONE, 1001));
		addStation("agent", String.format(SOFTPHONE, 1002));
		addStation("idle", String.format(SOFTPHONE, 1003));
		leg(FS1, "call-sup", true, "dom1", "1001", "SCL");
		leg(FS1, "call-agent", true, "dom1", "1002", "SCL");
		// A supervisor whose media server does not answer the originate is not left monitoring.
		addStation("far", String.format(SOFTPHONE, 1004));
		assertView(200, rest.getForEntity(URI.create("http://127.0.0.1:" + port + "/voiceAPIService/add_sip_early_dialog?ipv4=127.0.0.19"
				+ "&call_id=call-far&uuid=far-1&state=confirmed&domain_uid=dom1&user_uid=&direction=outbound&sip_to_user=1004&region=SCL"), String.class));
		put(500, "/station/far/event/m1/monitor/agent/type/SILENT", null);
		// The failed originate leaves far's row unmodified, with monitorUuid null and mode 0.
		assertNull(monitor("far-1").get("monitorUuid"));
		assertEquals(0, monitor("far-1").get("monitorMode"));
		// From here FS1's log stays empty, so the final assertion covers every mistake below as
		// well.
		clearLogs();

		// A mode change needs an earlier monitor, so WHISPER first fails with a 500.
		assertEquals("Monitor never started for:agent", put(500, "/station/sup/event/m1/monitor/agent/type/WHISPER", null).path("response").asText());
		assertEquals("StationMonitorCanNotFindStations", put(404, "/station/sup/event/m1/monitor/nosuch/type/SILENT", null).path("response").asText());
		assertEquals("StationMonitorInvalidType", put(404, "/station/sup/event/m1/monitor/agent/type/LOUD", null).path("response").asText());
		// An event id containing a comma is rejected before any lookup.
		assertEquals("StationMonitorInvalidEventId", put(404, "/station/sup/event/a,b/monitor/agent/type/SILENT", null).path("response").asText());
		assertEquals("No connection present for the stationId:idle", put(500, "/station/sup/event/m1/monitor/idle/type/SILENT", null).path("response").asText());
		assertEquals("StationStopMonitorCanNotFindStations", put(404, "/station/nosuch/event/m1/stopMonitor/agent", null).path("response").asText());
		disableToAll("SUPERVISOR_MONITORING");
		// With the feature disabled, even a valid request fails, and nothing reaches FS1.
		put(500, "/station/sup/event/m1/monitor/agent/type/SILENT", null);
		assertEquals(List.of(), FreeSwitch.log(FS1));
	}
}
