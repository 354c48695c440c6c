/*
 * Runs the layer jobs of a fresh workspace against the started server. The loaded rows are checked
 * in georepo_data, the datasets rows in georepo_meta, and the published feature types in
 * GeoServer. Each test makes layers under its own title, and id finds a layer's number by
 * workspace and title, so the tests share the workspace without clashing. The client-style tests
 * first write their CSV into the workspace's upload directory, because those jobs name a file
 * instead of sending it.
 */
package de.telderel.georepo.server;

import static de.telderel.georepo.server.ServerHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import de.telderel.commons.http.URLResponse;
import de.telderel.commons.ws.http.HttpMethod;
import de.telderel.commons.ws.http.HttpURLClient;
import de.telderel.georepo.server.tools.ImportTools;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Layer jobs: CSV import into PostGIS, publishing in GeoServer, update, listing, feature types. */
class LayerImportTest {

	/**
	 * Three rows: doubled quotes inside a quoted name, comma-grouped numbers in quotes, an umlaut,
	 * and a last row whose keep is no, which must be dropped.
	 */
	static final String CSV = "name,population,longitude,latitude,keep\n\"Bonn \"\"Beethoven\"\"\",\"330,000\",7.1,50.7,yes\n"
			+ "München,\"1,500,000\",11.6,48.1,yes\nNowhere,5,0,0,no\n";
	/**
	 * One type per CSV column, in the same order.
	 */
	static final String TYPES = "text,integer,double precision,double precision,text";
	static String user, ws, layers;
	static Path upload;

	@BeforeAll
	static void setUp() throws Exception {
		start();
		user = user("layers", "pw");
		HttpResponse<String> r = call("POST", API + "/workspaces", user, "pw", null, null);
		assertEquals(201, r.statusCode(), r.body());
		// The workspace name is cut from the "name" field of the JSON reply.
		ws = r.body().replaceAll(".*\"name\"\\s*:\\s*\"([^\"]+)\".*", "$1");
		layers = API + "/workspaces/" + ws + "/layers";
		// The upload directory in GeoServer's data dir, which the file-naming jobs read from.
		upload = Files.createDirectories(Path.of("/var/tmp/georepo/geoserver_data/data", ws, "upload"));
	}

	/** Job 1: the CSV body becomes gd_id (keepRow filter, thousands separator, quote, umlaut) and a feature type. */
	static int importCsv(String title) throws Exception {
		// thousandssep=, turns "330,000" into 330000; lonname and latname choose the point
		// columns; the keepRow pair keeps only the rows whose keep is yes.
		String q = "?layertitle=" + enc(title) + "&columntypes=" + enc(TYPES) + "&csvdelimiter=,&decimalsep=.&thousandssep=,"
				+ "&lonname=longitude&latname=latitude&keepRowColumnName=keep&keepRowColumnValue=yes&filename=cities.csv";
		HttpResponse<String> r = call("POST", API + "/workspaces/" + ws + "/import" + q, user, "pw", "text/csv", CSV);
		assertEquals(201, r.statusCode(), r.body());
		return id(title);
	}

	@Test
	void importedCsvIsLoadedWithPointsAndPublished() throws Exception {
		int id = importCsv("Big Cities");
		// Quotes are unescaped, the separators are gone, each row has a point, and Nowhere is
		// filtered out.
		assertEquals(List.of("Bonn \"Beethoven\"|330000|POINT(7.1 50.7)", "München|1500000|POINT(11.6 48.1)"), rows(id));
		// The published name is the title lower-cased with an underscore for the space, then _gd_
		// and the id.
		assertTrue(geoserverTypes().contains("\"big_cities_gd_" + id + "\""));
	}

	@Test
	void remoteCsvWithEmptyFormFieldsIsImported() throws Exception {
		// Port 0 lets the system pick a free port, which is read back to build the URL.
		HttpServer remote = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		remote.createContext("/cities.csv", ex -> {
			byte[] b = "name,population,lon,lat\nKöln,1000,6.9,50.9\n".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		remote.start();
		try {
			// Every optional field is sent empty, and the import must treat each of them as not
			// given.
			String form = "layertitle=Remote&columntypes=" + enc("text,integer,double precision,double precision") + "&csvdelimiter=,&remotecsvurl="
					+ enc("http://localhost:" + remote.getAddress().getPort() + "/cities.csv")
					+ "&decimalsep=&thousandssep=&lonname=&latname=&approved=&keepRowColumnName=&keepRowColumnValue=";
			HttpResponse<String> r = call("POST", API + "/workspaces/" + ws + "/import/remote", user, "pw",
					"application/x-www-form-urlencoded", form);
			assertEquals(201, r.statusCode(), r.body());
		} finally {
			// Stopped in finally so that a failed call leaves no server running.
			remote.stop(0);
		}
		// With no lon/lat names given, the point still comes from the lon and lat columns.
		assertEquals(List.of("Köln|1000|POINT(6.9 50.9)"), rows(id("Remote")));
	}

	@Test
	void structureAndLayerFormsMakeEmptyLayers() throws Exception {
		String form = "&columnheaders=name,height&columntypes=text,integer";
		String f = "application/x-www-form-urlencoded";
		// Both forms make a table with columns but no rows, with a POINT geometry column.
		assertEquals(201, call("POST", API + "/workspaces/" + ws + "/import/structure", user, "pw", f, "layertitle=Empty" + form).statusCode());
		assertEquals(201, call("POST", layers, user, "pw", f, "geometrytype=POINT&layertitle=Other" + form).statusCode());
		for (String title : new String[] { "Empty", "Other" }) {
			assertEquals(List.of("0"), query("georepo_data", "SELECT count(*) FROM gd_" + id(title)));
			assertEquals(List.of("POINT"), query("georepo_data", "SELECT type FROM geometry_columns WHERE f_table_name = ?", "gd_" + id(title)));
		}
		// Only the layer form is checked for publishing in GeoServer.
		assertTrue(geoserverTypes().contains("\"other_gd_" + id("Other") + "\""));
	}

	/** Job 4 as georepo-client (ImportTools.createCSVLayer, OverpassOSM) sends it for a file it put into upload/. */
	@Test
	void clientLayerCreateImportsTheUploadedFile() throws Exception {
		Files.writeString(upload.resolve("osm_1.csv"), "lon;lat;name\n8.4;49.0;Hydrant 1\n8.5;49.1;Hydrant 2\n");
		// The parameters name the file in upload/ instead of sending it; the request has no body.
		URLResponse rr = HttpURLClient.sendRequest(layers, Map.of("srid", "4326", "delimiter", ";", "filename", "osm_1.csv",
				"layername", "Hydrants", "filetype", "geocsv", "columntypes", "double precision,double precision,text"),
				null, null, HttpMethod.POST, "text/plain", user, "pw", false, false);
		assertEquals(200, rr.getStatusCode(), rr.getResponseBody());
		// The reply is the published type name.
		assertEquals("hydrants_gd_" + id("Hydrants"), rr.getResponseBody());
		// ST_AsText writes 49.0 as 49.
		assertEquals(List.of("Hydrant 1|POINT(8.4 49)", "Hydrant 2|POINT(8.5 49.1)"),
				query("georepo_data", "SELECT concat_ws('|', name, ST_AsText(the_geom)) FROM gd_" + id("Hydrants") + " ORDER BY gfid"));

		// a header named like the id column is kept with a suffix
		Files.writeString(upload.resolve("osm_2.csv"), "lon;lat;gfid\n8.4;49.0;7\n");
		rr = HttpURLClient.sendRequest(layers, Map.of("srid", "4326", "delimiter", ";", "filename", "osm_2.csv", "layername", "Ids",
				"filetype", "geocsv"), null, null, HttpMethod.POST, "text/plain", user, "pw", false, false);
		assertEquals(200, rr.getStatusCode(), rr.getResponseBody());
		// The server numbers the row 1 in gfid and keeps the file's 7 in gfid_original.
		assertEquals(List.of("1|7"), query("georepo_data", "SELECT gfid || '|' || gfid_original FROM gd_" + id("Ids")));

		// a workspace unknown to GeoServer leaves no datasets row behind
		String none = "nows" + System.nanoTime();
		// The file is copied into that workspace's upload dir, so that a missing file is not what
		// makes the call fail.
		Files.copy(upload.resolve("osm_1.csv"), Files.createDirectories(upload.resolveSibling("../" + none + "/upload").normalize()).resolve("osm_1.csv"));
		rr = HttpURLClient.sendRequest(API + "/workspaces/" + none + "/layers", Map.of("srid", "4326", "delimiter", ";", "filename", "osm_1.csv",
				"layername", "Lost", "filetype", "geocsv"), null, null, HttpMethod.POST, "text/plain", user, "pw", false, false);
		assertEquals(500, rr.getStatusCode());
		// The failed create leaves no datasets row behind.
		assertEquals(List.of("0"), query("georepo_meta", "SELECT count(*) FROM datasets WHERE workspace = ?", none));
	}

	/** Job 5 as both client callers send it; then job 8 lists the layer with its last update. */
	@Test
	void clientUpdateReplacesTheRowsAndFeatureTypesShowTheUpdate() throws Exception {
		int id = importCsv("Updated");
		Files.writeString(upload.resolve("new.csv"), "name;population;lon;lat;keep\nBerlin;3700000;13.4;52.5;yes\n");
		// The update replaces all rows, so only Berlin remains.
		URLResponse rr = HttpURLClient.sendRequest(layers + "/gd_" + id + "/update", Map.of("srid", "4326", "delimiter", ";",
				"filename", "new.csv", "filetype", "geocsv", "columntypes", TYPES), null, null, HttpMethod.POST, "text/plain", user, "pw", false, false);
		assertEquals(201, rr.getStatusCode(), rr.getResponseBody());
		assertEquals(List.of("Berlin|3700000|POINT(13.4 52.5)"), rows(id));
		// without column types every column is text
		Files.writeString(upload.resolve("new.csv"), "name;population;lon;lat;keep\nBonn;330000;7.1;50.7;yes\n");
		rr = HttpURLClient.sendRequest(layers + "/gd_" + id + "/update", Map.of("srid", "4326", "delimiter", ";",
				"filename", "new.csv", "filetype", "geocsv"), null, null, HttpMethod.POST, "text/plain", user, "pw", false, false);
		assertEquals(201, rr.getStatusCode(), rr.getResponseBody());
		// Even with every column as text, the joined row reads the same as before.
		assertEquals(List.of("Bonn|330000|POINT(7.1 50.7)"), rows(id));
		String lastUpdated = query("georepo_meta", "SELECT lastupdated FROM datasets WHERE id = ?", id).get(0);
		assertNotNull(lastUpdated);
		String types = call("GET", API + "/workspaces/" + ws + "/featuretypes", user, "pw", null, null).body();
		// The feature type list carries the same lastupdated value as the datasets row.
		assertTrue(types.contains("{\"name\":\"updated_gd_" + id + "\",\"lastUpdated\":\"" + lastUpdated + "\"}"), types);
	}

	@Test
	void layerListHasTitlesAndGeometryTypes() throws Exception {
		int id = importCsv("Listed");
		HttpResponse<String> r = call("GET", layers + "/", user, "pw", null, null);
		assertEquals(200, r.statusCode());
		// Each layer lists its type name, its title and its geometry type.
		assertTrue(r.body().contains("{\"name\":\"listed_gd_" + id + "\",\"title\":\"Listed\",\"geometryType\":\"POINT\"}"), r.body());
	}

	@Test
	void layerFeatureTypeNamesTheTableColumns() throws Exception {
		int id = importCsv("Columns");
		HttpResponse<String> r = call("GET", layers + "/columns_gd_" + id + "/featuretype", user, "pw", null, null);
		assertEquals(200, r.statusCode());
		// Each column appears with its database type, gfid included.
		for (String c : new String[] { "name\",\"type\":\"text", "population\",\"type\":\"integer", "lon\",\"type\":\"double precision", "gfid\",\"type\":\"integer" }) {
			assertTrue(r.body().contains("{\"name\":\"" + c + "\"}"), r.body());
		}
		// The geometry column is left out.
		assertFalse(r.body().contains("the_geom"));
		// An unknown layer answers 404.
		assertEquals(404, call("GET", layers + "/nothing_gd_0/featuretype", user, "pw", null, null).statusCode());
	}

	/** Cleaning rules: keepRow filter, thousands separator on integers only, quoting for COPY, empty lon/lat names ignored. */
	@Test
	void cleaningRewritesTheCsvForCopy() throws Exception {
		File f = Files.writeString(Files.createTempFile("clean", ".csv"), "a:b,n,x,k\n\"say \"\"hi\"\"; now\",\"1,234\",\"1,5\",1\nc,2,3,0\n").toFile();
		ImportTools.cleanCSVFile(f, ",", ";", List.of("text", "integer", "text", "text"), null, ",", "", "", "k", "1");
		// A colon in a header becomes an underscore and the delimiter becomes a semicolon. The
		// field containing a semicolon keeps its doubled quotes. The integer column's "1,234"
		// loses its separator while the text column's "1,5" stays. The row whose k is 0 is
		// dropped.
		assertEquals("a_b;n;x;k\n\"say \"\"hi\"\"; now\";1234;1,5;1\n", Files.readString(f.toPath()));
		// The second call, with no column types, must throw.
		assertThrows(Exception.class, () -> ImportTools.cleanCSVFile(f, ",", ";", null, ";", null, null, null, null, null));
	}

	@Test
	void importRefusesOtherFilesAndWorkspacesOutsideTheDataDir() throws Exception {
		String dir = "/var/tmp/georepo/geoserver_data";
		// File names with a second dot or an upper-case extension are refused.
		assertThrows(IllegalArgumentException.class, () -> GeorepoTools.importGeoCSV(null, dir, 4326, ";", "a.b.csv", "T", ws, null));
		assertThrows(IllegalArgumentException.class, () -> GeorepoTools.importGeoCSV(null, dir, 4326, ";", "a.CSV", "T", ws, null));
		// Workspace names and file paths that climb out of the data directory are refused.
		assertThrows(Exception.class, () -> GeorepoTools.copyFileToImportDir(dir, "..", "a.csv"));
		assertThrows(Exception.class, () -> GeorepoTools.copyFileToImportDir(dir, ws, "../../x/upload/a.csv"));
		// A .txt file name makes the import fail with 500.
		HttpResponse<String> r = call("POST", API + "/workspaces/" + ws + "/import?layertitle=X&columntypes=text&csvdelimiter=,&filename=x.txt",
				user, "pw", "text/csv", "a\n1\n");
		assertEquals(500, r.statusCode());
	}

	static List<String> rows(int id) throws Exception {
		// One line per row, ordered by gfid: name, population and the point as WKT.
		return query("georepo_data", "SELECT concat_ws('|', name, population, ST_AsText(the_geom)) FROM gd_" + id + " ORDER BY gfid");
	}

	static int id(String title) throws Exception {
		// get(0) throws when no layer of the workspace has this title.
		return Integer.parseInt(query("georepo_meta", "SELECT id FROM datasets WHERE workspace = ? AND layer = ?", ws, title).get(0));
	}

	static String geoserverTypes() throws Exception {
		// GeoServer's REST list of the workspace's feature types, requested on its own port with
		// its admin login.
		return call("GET", "http://localhost:8085/geoserver/rest/workspaces/" + ws + "/featuretypes.json", "admin", "geoserver", null, null).body();
	}

	static String enc(String s) {
		// UTF-8 form encoding for query and form values.
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
