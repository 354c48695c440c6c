/*
 * Drives the client's HTTP jobs end to end and checks their effects in GeoServer's REST API and in
 * the georepo_auth, georepo_meta and georepo_data databases. Before any test, it starts the
 * harness, creates the fixed ws5111 workspace in GeoServer and starts a local HTTP server that
 * serves the CSV files. Tests share a single lazily made workspace through workspace(), and give
 * layers and users names built from System.nanoTime() so that reruns do not collide. Each test
 * then looks up the ids the client stored and counts or reads rows in the layer's gd_ table.
 */
package de.telderel.georepo.client;

import static de.telderel.georepo.client.ClientHarness.basic;
import static de.telderel.georepo.client.ClientHarness.call;
import static de.telderel.georepo.client.ClientHarness.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.telderel.georepo.client.osm.OverpassOSM;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs of georepo-client against georepo-server, the GeoServer and Overpass stand-ins and PostgreSQL. */
class ClientJobsTest {

	/**
	 * The GeoServer REST base and the admin Basic credentials, used to check what the client
	 * created there.
	 */
	static final String GS = "http://localhost:8085/geoserver/rest", GS_AUTH = basic("admin", "geoserver");
	/**
	 * A format string taking the workspace name; tests write CSV files into this upload folder for
	 * the local imports.
	 */
	static final String UPLOAD = "/var/tmp/georepo/geoserver_data/data/%s/upload/";
	/**
	 * %3D is the URL encoding of '=', so the client receives osmtype=emergency=fire_hydrant.
	 */
	static final String HYDRANT = "osmtype=emergency%3Dfire_hydrant";
	static String files, workspace;

	@BeforeAll
	static void start() throws Exception {
		ClientHarness.start();
		// the fixed open-data workspace of the client's OSM and easy imports
		call("POST", GS + "/workspaces", "{\"workspace\":{\"name\":\"ws5111\"}}", "Authorization", GS_AUTH);
		// remote CSV files, comma separated, with a thousands separator in the integer column; three.csv names its
		// coordinates lon and lat already, one.csv longitude and latitude
		HttpServer remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets a response: /three.csv returns four rows, and any other path returns the
		// single Berlin row of one.csv.
		remote.createContext("/", ex -> {
			String rows = ex.getRequestURI().getPath().equals("/three.csv")
					? "place,lon,lat,deaths,country\nLeipzig,12.37,51.34,1.200,DE\nHalle,11.97,51.48,3,DE\nGörlitz,14.99,51.15,7,DE\nWroclaw,17.03,51.1,5,PL\n"
					: "place,longitude,latitude,deaths,country\nBerlin,13.40,52.52,9,DE\n";
			// The length sent is the UTF-8 byte count, not the character count, because "Görlitz"
			// takes more bytes than characters.
			byte[] b = rows.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(b);
			}
		});
		remote.start();
		files = "http://localhost:" + remote.getAddress().getPort();
	}

	static String createWorkspace() throws Exception {
		// Empty workspace and user fields are posted; the client has to pick the name itself and
		// answer 201.
		HttpResponse<String> r = call("POST", "/workspace/create", "workspace=&user=");
		assertEquals(201, r.statusCode(), r.body());
		// The first "name":"..." value made of word characters is taken as the new workspace's
		// name.
		Matcher m = Pattern.compile("\"name\"\\s*:\\s*\"(\\w+)\"").matcher(r.body());
		assertTrue(m.find(), r.body());
		return m.group(1);
	}

	static synchronized String workspace() throws Exception {
		// This is created on first use only, so the tests that call it share one workspace;
		// synchronized keeps parallel callers from creating two.
		return workspace == null ? workspace = createWorkspace() : workspace;
	}

	static String userId(String name) throws Exception {
		return query("georepo_auth", "SELECT id FROM users WHERE name = ?", name).get(0);
	}

	static List<String> rights(String ws, String user) throws Exception {
		// An empty list means the user has no row on the workspace, which is how a removed
		// permission shows.
		return query("georepo_meta", "SELECT rights FROM workspaces WHERE workspace = ? AND userid = ?", ws, Integer.valueOf(userId(user)));
	}

	/** The layer form as the page posts it (every field, empty ones too: the coordinate names for three.csv). */
	static String layerForm(String ws, String csv, String keepCountry) {
		// The five column types match the five CSV columns in order. With thousandssep "." the
		// value 1.200 is stored as 1200. For three.csv the lon and lat names are sent empty,
		// because its headers already use those names.
		return "workspace=" + ws + "&remotecsvurl=" + URLEncoder.encode(files + csv, StandardCharsets.UTF_8)
				+ "&csvdelimiter=%2C&columntypes=text%2Cdouble+precision%2Cdouble+precision%2Cinteger%2Ctext&decimalsep="
				+ "&thousandssep=.&lonname=" + (csv.equals("/one.csv") ? "longitude&latname=latitude" : "&latname=")
				+ "&approved=&keepRowColumnName=country&keepRowColumnValue=" + keepCountry;
	}

	static String layerId(String ws, String title) throws Exception {
		// get(0) throws IndexOutOfBoundsException when no dataset has this title, which fails the
		// test at the lookup.
		return query("georepo_meta", "SELECT id FROM datasets WHERE workspace = ? AND layer = ?", ws, title).get(0);
	}

	static String rows(String layerId) throws Exception {
		// parseInt keeps anything but a number out of the table name built into the SQL; rows
		// without geometry are not counted.
		return query("georepo_data", "SELECT count(*) FROM gd_" + Integer.parseInt(layerId) + " WHERE the_geom IS NOT NULL").get(0);
	}

	@Test
	void workspaceCreateMakesTheWorkspaceInGeoserverWithTheClientUserAsAdmin() throws Exception {
		// This uses a fresh workspace rather than the shared one, so the georepo_osm admin right
		// checked below comes from this create alone.
		String ws = createWorkspace();
		assertEquals(200, call("GET", GS + "/workspaces/" + ws + ".json", null, "Authorization", GS_AUTH).statusCode());
		assertEquals(List.of("admin"), rights(ws, "georepo_osm"));
	}

	@Test
	void workspaceModifyChangesTheServiceSettingsInGeoserver() throws Exception {
		String ws = workspace();
		HttpResponse<String> r = call("POST", "/workspace/modify", "workspace=" + ws + "&service=WFS&title=Hydranten"
				+ "&description=Alle+Hydranten&maintainer=acme&fees=keine&accessConstraints=frei"
				+ "&onlineResource=http%3A%2F%2Facme.example&enabled=true");
		assertEquals(200, r.statusCode(), r.body());
		String wfs = call("GET", GS + "/services/wfs/workspaces/" + ws + "/settings.json", null, "Authorization", GS_AUTH).body();
		// GeoServer's settings JSON spells the description field "abstrct", so that is the key
		// checked.
		for (String v : List.of("\"title\":\"Hydranten\"", "\"abstrct\":\"Alle Hydranten\"", "\"maintainer\":\"acme\"",
				"\"fees\":\"keine\"", "\"accessConstraints\":\"frei\"", "\"onlineResource\":\"http://acme.example\"", "\"enabled\":true"))
			assertTrue(wfs.contains(v), v + " in " + wfs);
		// Only the WFS service is expected to be changeable; a WPS request is expected to fail
		// with 500.
		assertEquals(500, call("POST", "/workspace/modify", "workspace=" + ws + "&service=WPS&title=x").statusCode());
	}

	@Test
	void workspacePermissionAddAndRemoveChangeTheNamedUsersRights() throws Exception {
		String ws = workspace(), user = "client_perm_" + System.nanoTime();
		ClientHarness.update("georepo_auth", "INSERT INTO users (name, password) VALUES (?, 'x')", user);
		HttpResponse<String> r = call("POST", "/workspace/permission/add", "workspace=" + ws + "&user=" + user + "&permission=write");
		assertEquals(200, r.statusCode(), r.body());
		assertEquals(List.of("write"), rights(ws, user));
		r = call("POST", "/workspace/permission/remove", "workspace=" + ws + "&user=" + user);
		assertEquals(200, r.statusCode(), r.body());
		assertEquals(List.of(), rights(ws, user));
		// Naming a user that does not exist in georepo_auth is expected to give 400, not 500.
		assertEquals(400, call("POST", "/workspace/permission/add", "workspace=" + ws + "&user=nobody_" + user + "&permission=read").statusCode());
	}

	@Test
	void layersAddMakesLayersFromRemoteCsvFiles() throws Exception {
		String ws = workspace(), title = "Orte " + System.nanoTime();
		HttpResponse<String> r = call("POST", "/layers/add", layerForm(ws, "/three.csv", "DE") + "&layertitle=" + title);
		assertEquals(200, r.statusCode(), r.body());
		String id = layerId(ws, title);
		// The keep filter on country DE drops the Wroclaw row, so three of the four rows remain.
		assertEquals("3", rows(id));
		assertEquals(List.of("1200"), query("georepo_data", "SELECT deaths FROM gd_" + Integer.parseInt(id) + " WHERE place = 'Leipzig'"));
		assertEquals(List.of("7"), query("georepo_data", "SELECT deaths FROM gd_" + Integer.parseInt(id) + " WHERE place = 'Görlitz'"));
		assertTrue(call("GET", GS + "/workspaces/" + ws + "/featuretypes.json", null, "Authorization", GS_AUTH).body().contains("_gd_" + id));

		// The easy import goes into ws5111 whatever workspace the form names, so its dataset is
		// looked up there.
		r = call("POST", "/layers/add/easy", layerForm(ws, "/one.csv", "DE") + "&layertitle=" + title);
		assertEquals(200, r.statusCode(), r.body());
		assertEquals("1", rows(layerId("ws5111", title)));

		// The form has no layertitle here, and that is expected to fail with 500.
		assertEquals(500, call("POST", "/layers/add", layerForm(ws, "/one.csv", "DE")).statusCode());
		// the server's refusal (here: a workspace GeoServer does not know) reaches the caller
		assertEquals(500, call("POST", "/layers/add", layerForm("nows" + System.nanoTime(), "/one.csv", "DE") + "&layertitle=" + title).statusCode());
	}

	@Test
	void layerUpdateReplacesTheRowsFromARemoteOrAnUploadedCsv() throws Exception {
		String ws = workspace(), title = "Update " + System.nanoTime();
		assertEquals(200, call("POST", "/layers/add", layerForm(ws, "/one.csv", "DE") + "&layertitle=" + title).statusCode());
		String id = layerId(ws, title);
		// the MODIFY form of the page posts to the literal path with the id in its field
		HttpResponse<String> r = call("POST", "/layers/%7Blayerid%7D/update", layerForm(ws, "/three.csv", "PL") + "&layerId=" + id);
		assertEquals(200, r.statusCode(), r.body());
		// The PL filter keeps only Wroclaw, so the update replaces the Berlin row with a single
		// row.
		assertEquals("1", rows(id));
		assertEquals(List.of("Wroclaw"), query("georepo_data", "SELECT place FROM gd_" + Integer.parseInt(id)));
		// An update must set lastupdated; the query returns null for an unset column.
		assertFalse(query("georepo_meta", "SELECT lastupdated FROM datasets WHERE id = ?", Integer.valueOf(id)).contains(null));

		Files.writeString(Path.of(String.format(UPLOAD, ws), "uploaded.csv"), "place;longitude;latitude;deaths;country\nA;12;51;1;DE\nB;13;52;2;DE\n");
		// localcsvname replaces remotecsvurl, and %3B sends the ';' delimiter that the uploaded
		// file uses.
		r = call("POST", "/layers/" + id + "/update", "workspace=" + ws + "&localcsvname=uploaded.csv&csvdelimiter=%3B"
				+ "&columntypes=text,double+precision,double+precision,integer,text&lonname=longitude&latname=latitude");
		assertEquals(200, r.statusCode(), r.body());
		assertEquals("2", rows(id));

		// The literal {layerid} path with an empty layerId field is expected to give 500.
		assertEquals(500, call("POST", "/layers/%7Blayerid%7D/update", layerForm(ws, "/one.csv", "DE") + "&layerId=").statusCode());
	}

	@Test
	void osmLayersAreMadeAndRefreshedFromOverpass() throws Exception {
		String title = "Hydranten " + System.nanoTime();
		HttpResponse<String> r = call("POST", "/osm/layers/add?layertitle=" + URLEncoder.encode(title, StandardCharsets.UTF_8)
				+ "&" + HYDRANT + "&bbox=51.30,12.33,51.36,12.42", "");
		assertEquals(200, r.statusCode(), r.body());
		String id = layerId("ws5111", title);
		assertEquals("2", rows(id));
		assertEquals(List.of("Zufahrt frei halten; Schacht links", "sogenannter \"Ueberflurhydrant\""),
				query("georepo_data", "SELECT text FROM gd_" + Integer.parseInt(id) + " ORDER BY id"));

		// Refreshing by area name instead of bbox replaces the rows: three hydrants come back for
		// Leipzig.
		r = call("POST", "/osm/layers/" + id + "/update?" + HYDRANT + "&areaname=Leipzig", "");
		assertEquals(200, r.statusCode(), r.body());
		assertEquals("3", rows(id));

		// an Overpass answer stored before (here: the hydrants of Dresden)
		Files.copy(OverpassOSM.getOverpassDataCSV("emergency=fire_hydrant", null, "Dresden"), Path.of(String.format(UPLOAD, "ws5111"), "stored.csv"),
				StandardCopyOption.REPLACE_EXISTING);
		// With overpassFileName set, the client reads the stored file from the ws5111 upload
		// folder instead of querying Overpass.
		r = call("POST", "/osm/layers/" + id + "/update?" + HYDRANT, "overpassFileName=stored.csv");
		assertEquals(200, r.statusCode(), r.body());
		assertEquals("1", rows(id));

		// A layer id that is not a number is expected to fail with 500.
		assertEquals(500, call("POST", "/osm/layers/x" + id + "/update?" + HYDRANT + "&areaname=Leipzig", "").statusCode());
		// the server's refusals reach the caller: a taken layer name, a layer id it does not know
		String taken = query("georepo_meta", "SELECT featuretype FROM datasets WHERE id = ?", Integer.valueOf(id)).get(0);
		assertEquals(500, call("POST", "/osm/layers/add?layertitle=" + taken + "&" + HYDRANT + "&bbox=51.30,12.33,51.36,12.42", "").statusCode());
		assertEquals(500, call("POST", "/osm/layers/2147483600/update?" + HYDRANT + "&areaname=Leipzig", "").statusCode());
	}

	@Test
	void opendataListShowsTheLayersOfTheOpendataWorkspacesWithTheirLastUpdate() throws Exception {
		// Existing ws1 rows are removed first so that the list shows only the two rows inserted
		// here, and the finally block removes them again.
		ClientHarness.update("georepo_meta", "DELETE FROM datasets WHERE workspace = 'ws1'");
		ClientHarness.update("georepo_meta", "INSERT INTO datasets (workspace, featuretype, layer, lastupdated) VALUES "
				+ "('ws1', 'osm_hydrants_germany_gd_131', 'OSM', '2026-03-04 05:06:07'), ('ws1', 'usgs_earthquakes_past_30_days_gd_178', 'USGS', '2026-03-05 00:00:00')");
		try {
			HttpResponse<String> r = call("GET", "/opendata/list?lang=de", null, "Origin", "http://localhost:3000");
			assertEquals(200, r.statusCode());
			// Feature type names are shown under translated titles with their last update time;
			// NOAA must be absent because no ws1 row names it.
			assertTrue(r.body().contains("OSM Hydranten Deutschland</a></br><a href") && r.body().contains("aktualisiert: 2026-03-04 05:06:07"), r.body());
			assertTrue(r.body().contains("USGS Erdbeben") && !r.body().contains("NOAA"), r.body());
			// The CORS header echoes this origin, while the other origin below gets no such
			// header.
			assertEquals("http://localhost:3000", r.headers().firstValue("Access-Control-Allow-Origin").orElse(null));

			r = call("GET", "/opendata/list?lang=en", null, "Origin", "http://other.example");
			assertTrue(r.body().contains("OSM Hydrants Germany") && r.body().contains("updated: 2026-03-04 05:06:07"), r.body());
			assertTrue(r.headers().firstValue("Access-Control-Allow-Origin").isEmpty());
		} finally {
			ClientHarness.update("georepo_meta", "DELETE FROM datasets WHERE workspace = 'ws1'");
		}
	}
}
