/*
 * Exercises feature flags set per domain and for all domains, and checks that database failures on
 * a read-only server leave no pooled connection borrowed. The read-only tests make MySQL raise
 * error 1290, through a trigger or through a view that calls a signalling function, and compare
 * the pool's active connection count before and after the request. Each of these tests restores
 * the schema in a finally block, so later tests see the real ConfigFeature table.
 */
package com.syratec.voiceAPIService.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import com.syratec.voiceAPIService.support.ApiTestBase;

class FeatureControllerTest extends ApiTestBase {

	/** What a server that went read-only answers (error 1290). */
	private static final String READ_ONLY = "SIGNAL SQLSTATE 'HY000' SET MYSQL_ERRNO = 1290, "
			+ "MESSAGE_TEXT = 'The server is running with the --read-only option so it cannot execute this statement'";

	/**
	 * The Tomcat JDBC pool behind the service, read for its count of borrowed connections.
	 */
	@Autowired
	DataSource pool;

	private String list(String which, String domainUid) {
		return rest.getForObject("/feature/" + which + "_FEATURE_LIST/domain/" + domainUid, String.class);
	}

	@Test
	void featureFlags() throws Exception {
		// JB_FOR_CALL is enabled for dom1 before any change is made.
		assertTrue(list("ENABLED", "dom1").contains("\"JB_FOR_CALL\""));

		// Disabling the _TOALL flag turns JB_FOR_CALL off for every domain; dom1 turns it back on
		// with its own enable below, so dom1 and dom2 then differ.
		assertView(200, call(HttpMethod.PUT, "/feature/JB_FOR_CALL_TOALL/disableToAll", null));
		assertView(200, call(HttpMethod.PUT, "/rs/svc/feature/REFER_TRANSFER_TOALL/disableToAll", null));
		// REFER_TRANSFER is disabled and then enabled again for all, so it shows up in neither
		// DISABLED list below.
		assertView(200, call(HttpMethod.PUT, "/feature/REFER_TRANSFER_TOALL/enableToAll", null));
		assertView(200, call(HttpMethod.PUT, "/feature/SUPERVISOR_MONITORING/domain/dom1/disable", null));
		assertView(200, call(HttpMethod.PUT, "/feature/JB_FOR_CALL/domain/dom1/enable", null));

		assertEquals("[\"SUPERVISOR_MONITORING\"]", list("DISABLED", "dom1"));
		assertEquals("[\"JB_FOR_CALL\"]", list("DISABLED", "dom2"));
		assertTrue(list("ENABLED", "dom1").contains("\"JB_FOR_CALL\""));
		assertFalse(list("ENABLED", "dom2").contains("\"JB_FOR_CALL\""));

		// Deleting a prefix removes the rows of every domain and the _TOALL row.
		assertView(200, call(HttpMethod.DELETE, "/feature/JB_FOR", null));
		assertEquals("[]", list("DISABLED", "dom2"));
		// A second delete of the same prefix, with nothing left to remove, answers 400.
		assertView(400, call(HttpMethod.DELETE, "/feature/JB_FOR", null));
	}

	/** Runs the request while reading ConfigFeature fails as on a read-only server; the pool must get its connections back. */
	private void readingFailsAsOnAReadOnlyServer(HttpMethod method, String path) {
		jdbc.update("INSERT INTO ConfigFeature (domainUid, feature, featureStatus) VALUES ('dom1', 'SUPERVISOR_MONITORING', 0)");
		// The function always signals the error, so every query through the view fails as it would
		// on a read-only server.
		jdbc.execute("CREATE FUNCTION readOnlyServer() RETURNS INT BEGIN " + READ_ONLY + "; RETURN 0; END");
		// The real table is renamed and a view takes its name, so the service's SELECTs on
		// ConfigFeature reach the failing function while the row inserted above still exists.
		jdbc.execute("RENAME TABLE ConfigFeature TO ConfigFeatureRows");
		jdbc.execute("CREATE VIEW ConfigFeature AS SELECT * FROM ConfigFeatureRows WHERE readOnlyServer() = 0");
		try {
			// The response itself is ignored; the test only checks that the active count returns
			// to its earlier value.
			int active = pool.getActive();
			call(method, path, null);
			assertEquals(active, pool.getActive());
		} finally {
			// Undoes the setup in reverse order, even when the assertion fails, so the schema is
			// whole again for later tests.
			jdbc.execute("DROP VIEW ConfigFeature");
			jdbc.execute("RENAME TABLE ConfigFeatureRows TO ConfigFeature");
			jdbc.execute("DROP FUNCTION readOnlyServer");
		}
	}

	@Test
	void readOnlyServerOnAnUpdate() throws Exception {
		// Every insert into ConfigFeature fails, so the disableToAll update meets the read-only
		// error.
		jdbc.execute("CREATE TRIGGER readOnlyServer BEFORE INSERT ON ConfigFeature FOR EACH ROW " + READ_ONLY);
		try {
			int active = pool.getActive();
			call(HttpMethod.PUT, "/feature/JB_FOR_CALL_TOALL/disableToAll", null);
			assertEquals(active, pool.getActive());
		} finally {
			jdbc.execute("DROP TRIGGER readOnlyServer");
		}
	}

	@Test
	void readOnlyServerOnASingleRowSelect() throws Exception {
		readingFailsAsOnAReadOnlyServer(HttpMethod.PUT, "/feature/SUPERVISOR_MONITORING/domain/dom1/enable");
	}

	@Test
	void readOnlyServerOnAMultiRowSelect() throws Exception {
		readingFailsAsOnAReadOnlyServer(HttpMethod.GET, "/feature/DISABLED_FEATURE_LIST/domain/dom1");
	}

	@Test
	void unknownFeatureName() throws Exception {
		assertView(400, call(HttpMethod.PUT, "/feature/NOT_A_FEATURE_TOALL/enableToAll", null));
		// A feature name without _TOALL is also refused on the enableToAll path.
		assertView(400, call(HttpMethod.PUT, "/feature/JB_FOR_CALL/enableToAll", null));
	}
}
