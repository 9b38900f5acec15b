/*
 * Tests the move endpoint, which moves a station's live call from its current media server to the
 * farm's media server. The source leg is parked and marked as moving, and then FS1 originates a
 * replacement with a SIP Replaces header made from the call id and the tags stored in StateDialog.
 * The destination host is FS1, or the stored contact host when there is one. A failed originate
 * restores the leg's previous backend_api. A call in another region is forwarded to that region's
 * POP.
 */
package com.syratec.voiceAPIService.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.common.net.InetAddresses;
import com.syratec.voiceAPIService.support.FreeSwitch;
import com.syratec.voiceAPIService.support.HttpRecorder;

/** Moving a station's call to the farm's media server (J22). */
class StationMoveTest extends DialingTestBase {

	@Test
	void moveStationCalls() throws Exception {
		addDomain("dom1", "0");
		addStation("s1", "{\"domainId\":\"dom1\",\"stationType\":\"softphone\",\"sipUsername\":1001,\"ha1\":\"abc\"}");
		addStation("s2", "{\"domainId\":\"dom1\",\"stationType\":\"pstn\",\"number\":\"+14155550111\"}");
		addStation("s3.gw", "{\"domainId\":\"dom1\",\"stationType\":\"gateway\",\"uri\":\"gw@" + FS2 + "\"}");
		// The calls live on FS2; the farm's media server is FS1. FreeSWITCH writes the tags into MySQL itself.
		String pstn = leg(FS2, "call-p", true, "dom1", "+14155550111", "SCL");
		String gateway = leg(FS2, "call-g", true, "dom1", "gw", "SCL");
		// The tags and event id stand in for what FreeSWITCH would write; they feed the Replaces
		// header and current_eventid.
		jdbc.update("UPDATE StateDialog SET toTag='tt', fromTag='ff', eventId='ev0' WHERE uuid=?", pstn);
		clearLogs();

		// On the source server the leg is parked first, its backend_api is read and it is then
		// marked move, in that order.
		put(200, "/station/s2/event/mv1/move", "{}");
		assertEquals(List.of("uuid_park_sync " + pstn + " 2000", "uuid_getvar " + pstn + " backend_api",
				"uuid_setvar_multi " + pstn + " backend_api=move"), FreeSwitch.log(FS2));
		String move = command(FS1, "originate ");
		// The originate reuses the leg's uuid and call id, builds Replaces from call id, from-tag
		// ff and to-tag tt, and carries the stored eventId ev0 as current_eventid.
		assertTrue(move.startsWith("originate {sip_h_Replaces=call-p;from-tag=ff;to-tag=tt,origination_uuid=" + pstn
				+ ",sip_invite_call_id=call-p,origination_caller_id_name=xfer_outbound,origination_caller_id_number=xfer_outbound,"
				+ "originate_timeout=5,park_after_bridge=true,hangup_after_bridge=false,event_id=mv1,current_eventid=ev0,"
				+ "backend_api=xfer_move,"), move);
		assertTrue(move.endsWith("}sofia/sipinterface/+14155550111@" + FS1 + " &park()"), move);

		clearLogs();
		put(200, "/rs/svc/station/s3.gw/event/mv2/move", "{}");
		move = command(FS1, "originate ");
		assertTrue(move.startsWith("originate {sip_h_Replaces=call-g;") && move.contains(",origination_uuid=" + gateway + ","), move);
		// A gateway station's uri keeps its user but its host becomes FS1.
		assertTrue(move.endsWith("}sofia/sipinterface/gw@" + FS1 + " &park()"), move);

		// s1 has no call and nosuch is unknown, so both fail, leaving FS1 with only the gateway
		// originate.
		put(500, "/station/s1/event/mv3/move", "{}");
		put(500, "/station/nosuch/event/mv3/move", "{}");
		assertEquals(1, log(FS1).size());
	}

	@Test
	void moveToTheContactHost() throws Exception {
		addDomain("dom1", "0");
		addStation("s2", "{\"domainId\":\"dom1\",\"stationType\":\"pstn\",\"number\":\"+14155550111\"}");
		String pstn = leg(FS2, "call-p", true, "dom1", "+14155550111", "SCL");
		// FreeSWITCH reports the contact host of the call; an address from 128.0.0.0 up is stored as a negative int.
		jdbc.update("UPDATE StateDialog SET toTag='tt', fromTag='ff', contactHost=? WHERE uuid=?",
				InetAddresses.coerceToInteger(InetAddresses.forString("198.51.100.7")), pstn);
		clearLogs();

		put(200, "/station/s2/event/mv1/move", "{}");
		String move = command(FS1, "originate ");
		// The stored contact host, turned back into dotted form, replaces FS1 as the destination
		// host.
		assertTrue(move.endsWith("}sofia/sipinterface/+14155550111@198.51.100.7 &park()"), move);
	}

	@Test
	void failedMoveAndMoveInAnotherRegion() throws Exception {
		addDomain("dom1", "0");
		addStation("s1", "{\"domainId\":\"dom1\",\"stationType\":\"softphone\",\"sipUsername\":1001,\"ha1\":\"abc\"}");
		addStation("s2", "{\"domainId\":\"dom1\",\"stationType\":\"pstn\",\"number\":\"+14155550111\"}");
		// A call already on the farm's media server can't be originated there again: its backend_api is put back.
		String agent = leg(FS1, "call-a", true, "dom1", "1001", "SCL");
		// backend_api is set to connect so that its restore after the failure can be seen.
		FreeSwitch.api(FS1, "uuid_setvar " + agent + " backend_api connect");
		leg(FS2, "call-lon", true, "dom1", "+14155550111", "LON");
		clearLogs();
		assertEquals("Station move request failed", put(500, "/station/s1/event/mv1/move", "{}").path("response").asText());
		List<String> log = FreeSwitch.log(FS1);
		// Entries 0 to 2 are the park, getvar and setvar steps; the failed originate follows them.
		assertTrue(log.get(3).startsWith("originate {"), log.toString());
		// The backend_api value read before the move is written back once the originate fails.
		assertEquals("uuid_setvar_multi " + agent + " backend_api=connect", log.get(4));

		List<String> forwarded;
		try (HttpRecorder pop = lonPop()) {
			forwarded = pop.received;
			put(200, "/station/s2/event/mv2/move", "{\"x\":\"y\"}");
		}
		// The body is forwarded unchanged except for an added coreIp, which is FS2, the LON media
		// server.
		assertEquals(List.of("PUT /voiceAPIService/station/s2/event/mv2/move {\"x\":\"y\",\"coreIp\":\"" + FS2 + "\"}"), forwarded);
		assertEquals(List.of(), FreeSwitch.log(FS2));
	}
}
