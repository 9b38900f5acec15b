/*
 * Exercises the station connect endpoint end to end and checks the originate command each media
 * server logs. The three station types are each dialled differently: a softphone through the agent
 * gateways by sip username, a pstn station by number and a gateway station by its uri. Stations in
 * other regions are forwarded to that region's POP and recorded there. A softphone in a POP is
 * rung only while its registration is unexpired. Each check clears the FreeSWITCH logs first, so
 * the single originate it reads belongs to that request.
 */
package com.syratec.voiceAPIService.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.syratec.voiceAPIService.manager.ConfManager;
import com.syratec.voiceAPIService.support.HttpRecorder;

/** Ringing a station (J11): softphone, pstn and gateway stations, and where the connect runs. */
class StationConnectTest extends DialingTestBase {

	/**
	 * The JSON object is left open on purpose: each caller appends further fields and the closing
	 * brace, or just the brace.
	 */
	static final String SOFTPHONE = "{\"domainId\":\"%s\",\"stationType\":\"softphone\",\"sipUsername\":%d,\"ha1\":\"abc\"";
	static final String PSTN = "{\"domainId\":\"%s\",\"stationType\":\"pstn\",\"number\":\"+14155550111\"}";

	@Test
	void connectEachStationType() throws Exception {
		addDomain("dom1", "0");
		// Profile c1 lists g711u then g729 with a 20 ms ptime and payload type 101; the softphone
		// asserts below show these as rfc2833-pt=101, codec_string PCMU@20i;G729@20i and the
		// second codec sent as X-Bleg-Codec.
		assertView(200, call(HttpMethod.POST, "/codec/c1", "{\"codecs\":\"g711u,g729\",\"flag\":\"1\",\"ptime\":\"20\",\"ptype\":\"101\"}"));
		addStation("s1", String.format(SOFTPHONE, "dom1", 1001) + ",\"codecId\":\"c1\"}");
		addStation("s2", String.format(PSTN, "dom1"));
		addStation("s3.gw", "{\"domainId\":\"dom1\",\"stationType\":\"gateway\",\"uri\":\"gw@" + FS2 + "\"}");

		// timeout is in milliseconds: 15000 shows up as originate_timeout=15 and in the two other
		// 15-second timers, and the given uuid becomes origination_uuid.
		put(200, "/station/s1/event/c1/connect", "{\"ani\":\"+14155550199\",\"timeout\":\"15000\",\"uuid\":\"i7-s1\"}");
		String softphone = command(FS1, "expand originate ");
		assertTrue(softphone.startsWith("expand originate {origination_caller_id_name=+14155550199,origination_caller_id_number=+14155550199,"), softphone);
		assertTrue(softphone.contains(",vcc_url=http://127.0.0.1:9090/vcc/,domain_uid=dom1,station_id=s1,backend_api=connect,event_id=c1,"), softphone);
		assertTrue(softphone.contains(",origination_uuid=i7-s1,originate_timeout=15,leg_progress_timeout=15,bridge_answer_timeout=15,"), softphone);
		assertTrue(softphone.contains(",rfc2833-pt=101,X-Bleg-Codec=\\'G729\\',codec_string=\\'^^;PCMU@20i;G729@20i;\\',X-Sender=FVS,"), softphone);
		// The softphone is dialled through the agent gateways by its sip username, 1001, and the
		// leg is then parked.
		assertTrue(softphone.endsWith("}" + AGENT_GATEWAYS + "1001 &park()"), softphone);
		// Without a ptime the codecs are still separated.
		assertView(200, call(HttpMethod.POST, "/codec/c0", "{\"codecs\":\"g711a,g729\",\"flag\":\"1\",\"ptime\":\"0\",\"ptype\":\"101\"}"));
		addStation("s0", String.format(SOFTPHONE, "dom1", 1000) + ",\"codecId\":\"c0\"}");
		clearLogs();
		put(200, "/station/s0/event/c0/connect", "{}");
		String noPtime = command(FS1, "expand originate ");
		// With ptime 0 no @ suffix is added, so g711a,g729 becomes PCMA;G729 rather than a
		// run-together string.
		assertTrue(noPtime.contains(",codec_string=\\'^^;PCMA;G729;\\',"), noPtime);

		clearLogs();
		// The /rs/svc prefix reaches the same connect handler; with an empty body the caller id
		// name is a quoted number that the request never supplied.
		put(200, "/rs/svc/station/s2/event/c2/connect", "{}");
		String pstn = command(FS1, "expand originate ");
		assertTrue(pstn.startsWith("expand originate {origination_caller_id_name='+18001231234',"), pstn);
		assertTrue(pstn.endsWith("}" + GATEWAYS + "+14155550111 &park()"), pstn);

		clearLogs();
		put(200, "/station/s3.gw/event/c3/connect", "{\"ani\":\"+14155550199\"}");
		String gateway = command(FS1, "expand originate ");
		// A gateway station's originate routes through FS1 via sip_route_uri but dials its stored
		// uri unchanged, which still points at FS2.
		assertTrue(gateway.contains(",station_id=s3.gw,backend_api=connect,event_id=c3,") && gateway.contains(",sip_route_uri=sip:" + FS1 + ","), gateway);
		assertTrue(gateway.endsWith("}sofia/sipinterface/gw@" + FS2 + " &park()"), gateway);

		// An unknown station gets a 404 and sends nothing, so FS1's log still holds only the
		// gateway originate made after the last clearLogs.
		assertEquals("StationConnectCanNotFindStationId", put(404, "/station/nosuch/event/c4/connect", "{}").path("response").asText());
		assertEquals(1, log(FS1).size());
	}

	@Test
	void connectRoutingBetweenRegions() throws Exception {
		addDomain("gdom", "1");
		addStation("g1", String.format(PSTN, "gdom"));
		// The softphones differ only by region: LON has a POP, NYC has none, and SCL is the region
		// this service runs in.
		addStation("g2", String.format(SOFTPHONE, "gdom", 2001) + ",\"primaryRegion\":\"LON\",\"backupRegion\":\"SCL\"}");
		addStation("g3", String.format(SOFTPHONE, "gdom", 2002) + ",\"primaryRegion\":\"NYC\",\"backupRegion\":\"SCL\"}");
		addStation("g4", String.format(SOFTPHONE, "gdom", 2003) + ",\"primaryRegion\":\"NYC\",\"backupRegion\":\"TOK\"}");
		List<String> forwarded;
		// Requests that reach the LON POP are collected in received, which is read after the
		// recorder closes.
		try (HttpRecorder pop = lonPop()) {
			forwarded = pop.received;
			// A providerIp naming the LON proxy sends this pstn connect to LON, with proxy and
			// coreIp FS2 added to the forwarded body.
			put(200, "/station/g1/event/r1/connect", "{\"providerIp\":\"" + LON_PROXY + "\"}");
			put(200, "/station/g2/event/r2/connect", "{}");
			// No POP in NYC: the backup region, this one, connects; with no backup here either, nobody does.
			put(200, "/station/g3/event/r3/connect", "{}");
			put(500, "/station/g4/event/r4/connect", "{}");
			// Without MULTIPLE_SBC_FOR_OUTBOUND a pstn station is dialled through the farm's proxy.
			disableToAll("MULTIPLE_SBC_FOR_OUTBOUND");
			put(200, "/station/g1/event/r5/connect", "{}");
		}
		// Only r1 and r2 reach the POP. r3 and r5 are originated on FS1, and r4 is originated
		// nowhere.
		assertEquals(2, forwarded.size(), forwarded.toString());
		assertTrue(forwarded.get(0).startsWith("PUT /voiceAPIService/station/g1/event/r1/connect {"), forwarded.get(0));
		assertTrue(forwarded.get(0).contains("\"proxy\":\"" + LON_PROXY + "\",\"coreIp\":\"" + FS2 + "\""), forwarded.get(0));
		assertTrue(forwarded.get(1).startsWith("PUT /voiceAPIService/station/g2/event/r2/connect {"), forwarded.get(1));
		String local = String.join("\n", commands(FS1, "expand originate ", 2));
		assertTrue(local.contains(",event_id=r3,") && local.contains("}" + AGENT_GATEWAYS + "2002 &park()"), local);
		// With the feature off, g1 is dialled as number@FS1 even though no providerIp is given.
		assertTrue(local.contains(",event_id=r5,") && local.contains("}sofia/sipinterface/+14155550111@" + FS1 + " &park()"), local);
		assertEquals(2, log(FS1).size());
	}

	/** In a POP (data center type 0) a softphone is rung only while it is registered, and the connect waits for FreeSWITCH. */
	@Test
	void popSoftphoneNeedsARegistration() throws Exception {
		addDomain("dom1", "0");
		addStation("s1", String.format(SOFTPHONE, "dom1", 1001) + "}");
		jdbc.update("DELETE FROM regs_location");
		// The data center type lives in a shared singleton, so the finally block puts back 1 and
		// empties regs_location for the other tests.
		ConfManager.instance().setDataCenterType(0);
		try {
			String unregistered = "Error getting the uri or the contact for the stationId";
			assertEquals(unregistered, put(500, "/station/s1/event/r1/connect", "{}").path("response").asText());
			// expires is US/Pacific wall-clock time (convert_tz needs the server's time zone tables).
			jdbc.update("INSERT INTO regs_location (username, expires) VALUES ('1001', convert_tz(now(), @@time_zone, 'US/Pacific') + INTERVAL 1 HOUR)");
			// A registration that expires an hour ahead, in Pacific time, makes the same station
			// ringable.
			put(200, "/station/s1/event/r2/connect", "{\"uuid\":\"i7-pop-1\"}");
			String dial = command(FS1, "expand originate ");
			assertTrue(dial.contains(",event_id=r2,") && dial.endsWith("}" + AGENT_GATEWAYS + "1001 &park()"), dial);
			// Repeating r2's uuid fails with a different message from the registration error, so
			// this failure comes after the registration lookup.
			assertEquals("Connect request failed", put(500, "/station/s1/event/r3/connect", "{\"uuid\":\"i7-pop-1\"}").path("response").asText());
			// An expiry one minute in the past counts as unregistered again.
			jdbc.update("UPDATE regs_location SET expires = convert_tz(now(), @@time_zone, 'US/Pacific') - INTERVAL 1 MINUTE");
			assertEquals(unregistered, put(500, "/station/s1/event/r4/connect", "{}").path("response").asText());
		} finally {
			ConfManager.instance().setDataCenterType(1);
			jdbc.update("DELETE FROM regs_location");
		}
		assertEquals(2, log(FS1).size());
	}
}
