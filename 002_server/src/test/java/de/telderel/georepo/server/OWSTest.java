/*
 * Checks the OGC service routes of a workspace end to end. setUp starts the shared server, makes a
 * user, a workspace and one point layer titled Trees. The tests then ask WFS and WMS for
 * capabilities and read the access log row the server writes for an OWS request.
 */
package de.telderel.georepo.server;

import static de.telderel.georepo.server.ServerHarness.API;
import static de.telderel.georepo.server.ServerHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OWSTest {

	static String user;
	static String ws;

	/** A workspace with one layer, made by the server's workspace and layer jobs. */
	@BeforeAll
	static void setUp() throws Exception {
		ServerHarness.start();
		user = ServerHarness.user("owsuser", "pw");
		HttpResponse<String> created = call("POST", API + "/workspaces", user, "pw", null, null);
		// Pulls the name value out of the JSON reply; if the pattern finds no match, replaceAll
		// leaves the whole body in ws.
		ws = created.body().replaceAll(".*\"name\":\"([^\"]+)\".*", "$1");
		assertEquals(201, call("POST", API + "/workspaces/" + ws + "/layers", user, "pw", "application/x-www-form-urlencoded",
				"layertitle=Trees&geometrytype=POINT&columnheaders=name&columntypes=text").statusCode());
	}

	@Test
	void capabilitiesThroughTheServerListTheWorkspaceLayers() throws Exception {
		HttpResponse<String> wfs = call("POST", API + "/workspaces/" + ws + "/wfs", user, "pw", "text/xml",
				"<wfs:GetCapabilities service=\"WFS\" xmlns:wfs=\"http://www.opengis.net/wfs/2.0\"/>");
		assertEquals(200, wfs.statusCode(), wfs.body());
		// Only the start of the layer name is checked, because the dataset id that follows
		// trees_gd_ differs from run to run.
		assertTrue(wfs.body().contains("<FeatureType><Name>" + ws + ":trees_gd_"), wfs.body());
		HttpResponse<String> wms = call("GET", API + "/workspaces/" + ws + "/wms?service=WMS&request=GetCapabilities",
				user, "pw", null, null);
		assertEquals(200, wms.statusCode(), wms.body());
		assertTrue(wms.body().contains("<Layer queryable=\"1\"><Name>trees_gd_"), wms.body());
		// the workspace is one path segment: a value with "/wms?" reaches no other service
		assertEquals(404, call("GET", API + "/workspaces/" + ws + "%2Fwms%3F/ows?service=WMS&request=GetCapabilities",
				user, "pw", null, null).statusCode());
	}

	@Test
	void everyOwsRequestIsLoggedWithItsWorkspaceAndService() throws Exception {
		call("GET", API + "/workspaces/" + ws + "/ows?SERVICE=WFS&REQUEST=GetFeature", user, "pw", null, null);
		List<String> rows = List.of();
		// Polls up to 50 times with 100 ms between tries, about 5 s, so the test still passes if
		// the log row appears only after the response has returned.
		for (int i = 0; i < 50 && rows.isEmpty(); i++, Thread.sleep(100)) {
			rows = ServerHarness.query("georepo_meta", "SELECT concat_ws('|', username, servicetype, request, ip)"
					+ " FROM owsaccesslog WHERE workspace = ? AND username = ? AND params LIKE '%/ows?%'", ws, user);
		}
		assertEquals(List.of(user + "|WFS|GetFeature|127.0.0.1"), rows);
	}
}
