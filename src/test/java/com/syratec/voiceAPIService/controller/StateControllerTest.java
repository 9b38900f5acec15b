/*
 * Sends FreeSWITCH's callbacks as GET requests with query parameters and checks the rows they
 * leave in StateDialog, StateRegistration and StateConference. Dialog callbacks create a row on
 * add, change its state, tags and far-end user on update, and set bridge and HA links looked up by
 * uuid; an update for a call that arrives by transfer creates its row. Registrations are stored
 * per SIP user and linked to the station with that sipUsername, and expires=0 removes them. A
 * conference update fills in the media server address and inbound uuid of an existing row.
 */
package com.syratec.voiceAPIService.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.google.common.net.InetAddresses;
import com.syratec.voiceAPIService.support.ApiTestBase;

/** The callbacks that FreeSWITCH makes; here the test plays FreeSWITCH's part. */
class StateControllerTest extends ApiTestBase {

	/**
	 * The rest of a full dialog report, with to and from tags, caller 14155550199 and the contact;
	 * appended to each update so only the identifying parameters change between calls.
	 */
	static final String DIALOG = "&sip_to_host=h&sip_to_tag=tt1&sip_from_user=14155550199&sip_from_host=h&sip_from_tag=ft1"
			+ "&contact_user=agent&contact_host=127.0.0.1&profile_name=p&hostname=fs1&contact=sip:agent@127.0.0.1"
			+ "&presence_id=&presence_data=&call_info=&rcd=&call_info_state=";

	private Map<String, Object> dialog(String callId) {
		return jdbc.queryForMap("SELECT * FROM StateDialog WHERE callId=?", callId);
	}

	@Test
	void dialogCallbacks() throws Exception {
		String fs = FS1;
		assertView(200, call(HttpMethod.GET, "/add_sip_early_dialog?ipv4=" + fs + "&call_id=callA&uuid=uuid-a&state=early"
				+ "&domain_uid=dom1&user_uid=u1&direction=outbound&sip_to_user=%2B14155550100&hostname=fs1", null));
		// The early dialog is stored with state 0, and %2B decodes to the leading + of sipToUser.
		assertEquals(0, dialog("callA").get("state"));
		assertEquals("+14155550100", dialog("callA").get("sipToUser"));

		assertView(200, call(HttpMethod.GET, "/add_sip_dialog?ipv4=" + fs + "&call_id=callB&uuid=uuid-b"
				+ "&sip_to_user=%2B14155550101&state=confirmed&direction=inbound&domain_uid=dom1&region=SCL" + DIALOG, null));
		// direction inbound is stored as 1.
		assertEquals(1, dialog("callB").get("direction"));
		assertEquals("dom1", dialog("callB").get("domainUid"));

		// The answer of the early dialog; outbound keeps the far end in sipToUser.
		assertView(200, call(HttpMethod.GET, "/update_sip_dialog?ipv4=" + fs + "&call_id=callA&uuid=uuid-a"
				+ "&sip_to_user=%2B14155550100&state=confirmed&direction=outbound" + DIALOG, null));
		assertEquals(1, dialog("callA").get("state"));
		// After the update, sipToUser holds DIALOG's sip_from_user, 14155550199, in place of the
		// dialled number.
		assertEquals("14155550199", dialog("callA").get("sipToUser"));

		// A call that arrives by IWR transfer is created on its first update.
		assertView(200, call(HttpMethod.GET, "/update_sip_dialog?ipv4=" + FS2 + "&call_id=callC"
				+ "&uuid=uuid-c&sip_to_user=xfer_inbound&state=confirmed&direction=outbound&domain_uid=dom1" + DIALOG, null));
		assertEquals("tt1", dialog("callC").get("toTag"));
		// Although reported as outbound, the transferred call's row gets direction 1, as the
		// inbound dialog above did.
		assertEquals(1, dialog("callC").get("direction"));

		// Finds the dialog by uuid alone and sets its bridge and HA uuids.
		assertView(200, call(HttpMethod.GET, "/update_sip_dialog1?uuid=uuid-a&bridge_uuid=uuid-b&ha_uuid=uuid-ha&region=SCL", null));
		assertEquals("uuid-b", dialog("callA").get("bridgeUuid"));
		assertEquals("uuid-ha", dialog("callA").get("haUuid"));
	}

	@Test
	void tagsReportedWithoutAToTag() throws Exception {
		// The IWR transfer's tags, reported before the far end has sent a to-tag.
		assertView(200, call(HttpMethod.GET, "/update_sip_dialog?ipv4=" + FS2 + "&call_id=callD&uuid=uuid-d&sip_to_user=1001"
				+ "&state=confirmed&direction=inbound&domain_uid=dom1&five9_number_in_iwr=true" + DIALOG.replace("sip_to_tag=tt1", "sip_to_tag="), null));
		// With an empty to-tag the row is still created, holding the from-tag and the uuid.
		assertEquals("ft1", dialog("callD").get("fromTag"));
		assertEquals("uuid-d", dialog("callD").get("uuid"));
	}

	@Test
	void dialogCallbackMistakes() throws Exception {
		// The early dialog without sip_to_user is refused with 400; only the status code is
		// checked.
		assertEquals(400, call(HttpMethod.GET, "/add_sip_early_dialog?ipv4=127.0.0.11&call_id=c&uuid=u&state=early"
				+ "&domain_uid=dom1&user_uid=u1&direction=inbound", null).getStatusCodeValue());
		// update_sip_dialog1 for a uuid that has no row answers 500.
		assertView(500, call(HttpMethod.GET, "/update_sip_dialog1?uuid=nosuch&bridge_uuid=x&ha_uuid=y&region=SCL", null));
	}

	@Test
	void registrations() throws Exception {
		addDomain("dom1", "0");
		assertView(200, call(HttpMethod.POST, "/station/s1",
				"{\"domainId\":\"dom1\",\"stationType\":\"softphone\",\"sipUsername\":1001,\"ha1\":\"abc\"}"));
		// The contact carries the display name "Ann", which the stored row drops, keeping only the
		// angle-bracketed URI.
		String register = "/modify_registration?sip_user=1001&contact=\"Ann\" <sip:1001@127.0.0.1:5062>&expires=3600"
				+ "&call_id=r1&sip_host=h&presence_hosts=&status=Registered&rpid=&user_agent=ua&server_user=s&server_host=h"
				+ "&profile_name=p&hostname=fs1&network_ip=127.0.0.1&network_port=5060&uac_ip=127.0.0.1&uac_port=5062"
				+ "&sip_username=1001&sip_realm=r&mwi_user=&mwi_host=&orig_server_host=&orig_hostname=&sub_host=";
		assertView(200, call(HttpMethod.GET, register, null));
		// Registering twice leaves one row, since queryForMap below fails unless exactly one row
		// matches.
		assertView(200, call(HttpMethod.GET, register, null));
		Map<String, Object> row = jdbc.queryForMap("SELECT * FROM StateRegistration WHERE username='1001'");
		assertEquals("<sip:1001@127.0.0.1:5062>", row.get("contact"));
		// The registration is tied to the station whose sipUsername is 1001, stored as that
		// station's numeric stationId.
		assertEquals(jdbc.queryForObject("SELECT stationId FROM ConfigStation WHERE stationUid='s1'", Long.class),
				((Number) row.get("stationId")).longValue());

		// expires=0 deletes the registration, even with only sip_user, sip_host and contact given.
		assertView(200, call(HttpMethod.GET, "/modify_registration?sip_user=1001&sip_host=h&expires=0&contact=x", null));
		assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM StateRegistration", Integer.class));
	}

	@Test
	void conferenceCallback() throws Exception {
		// The row is inserted by hand so the callback has a conference to update.
		jdbc.update("INSERT INTO StateConference (conferenceUid, eventId, region) VALUES ('conf1', 'e1', 'SCL')");
		assertView(200, call(HttpMethod.GET, "/update_conference?name=conf1&ipv4=" + FS2
				+ "&uuid=x&conf_id=conf1&backend_api=createConference&event_id=e1&vcc_url=x&inboundUuid=inb-1", null));
		Map<String, Object> row = jdbc.queryForMap("SELECT * FROM StateConference WHERE conferenceUid='conf1'");
		assertEquals("inb-1", row.get("inboundUuid"));
		// ipv4 is stored as an int and turned back into dotted form to compare with FS2.
		assertEquals(FS2, InetAddresses.fromInteger(((Number) row.get("ipv4")).intValue()).getHostAddress());
		// A callback that lacks conf_id and the parameters after it is refused with 400.
		assertEquals(400, call(HttpMethod.GET, "/update_conference?name=conf1&ipv4=127.0.0.1&uuid=x", null).getStatusCodeValue());
	}
}
