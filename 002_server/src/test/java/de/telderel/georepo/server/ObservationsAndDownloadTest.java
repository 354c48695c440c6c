/*
 * Builds one workspace holding a layer imported from a one-row CSV, then checks observations and
 * PDF downloads for that layer's single feature. The observation tests check that observations are
 * stored, refused for a read-only user, and summed by species over a date range or per year. The
 * download tests check that the feature's PDF renders the app templates. setUp writes the app key,
 * its layer labels, feature models and HTML templates that the download endpoints read, so every
 * download test depends on it.
 */
package de.telderel.georepo.server;

import static de.telderel.georepo.server.ServerHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Observations and PDF downloads of a feature of a layer made by the layer jobs. */
class ObservationsAndDownloadTest {

	/**
	 * Shared by all tests and filled once by setUp; admin owns the workspace, while reader only
	 * gets read rights.
	 */
	static String ws, layer, admin, reader, appkey, feature, species1, species2;
	static int layerId;

	@BeforeAll
	static void setUp() throws Exception {
		start();
		admin = user("obsadmin", "pw");
		reader = user("obsreader", "pw");
		HttpResponse<String> r = call("POST", API + "/workspaces", admin, "pw", null, null);
		assertEquals(201, r.statusCode(), r.body());
		ws = r.body().replaceAll(".*\"name\"\\s*:\\s*\"([^\"]+)\".*", "$1");
		// Grants read rights by a direct row in georepo_meta, so reader can view the layer but is
		// refused when adding observations.
		update("georepo_meta", "INSERT INTO workspaces (userid, workspace, rights) VALUES (?, ?, 'read')", id(reader), ws);
		r = call("POST", API + "/workspaces/" + ws + "/import?layertitle=Trees&columntypes=text,text,text,double%20precision,double%20precision"
				+ "&csvdelimiter=,&lonname=lon&latname=lat&filename=trees.csv", admin, "pw", "text/csv",
				"name,height,note,lon,lat\nOld Oak,31 m,Planted in 1820,13.4,52.5\n");
		assertEquals(201, r.statusCode(), r.body());
		// The new workspace holds only the imported layer, so the first dataset id is that layer's
		// id.
		layerId = Integer.parseInt(query("georepo_meta", "SELECT id FROM datasets WHERE workspace = ?", ws).get(0));
		String t = "gd_" + layerId;
		// The layer is named after its lowercased title plus the table name, e.g. id 12 gives
		// table gd_12 and layer trees_gd_12.
		layer = "trees_" + t;
		feature = API + "/workspaces/" + ws + "/layers/" + layer + "/features/" + query("georepo_data", "SELECT gfid FROM " + t).get(0);
		// the first call makes the layer's species and observations tables
		assertEquals(200, call("GET", feature + "/observations", reader, "pw", null, null).statusCode());
		species1 = query("georepo_data", "INSERT INTO " + t + "_species (nameacademic, insertedby) VALUES ('Parus major', 1) RETURNING id").get(0);
		species2 = query("georepo_data", "INSERT INTO " + t + "_species (nameacademic, insertedby) VALUES ('Sitta europaea', 1) RETURNING id").get(0);

		// nanoTime keeps the app key unique, so rows and template folders from earlier runs do not
		// collide.
		appkey = "dl" + System.nanoTime();
		update("georepo_auth", "INSERT INTO appkeys (appkey, createdby) VALUES (?, ?)", appkey, id(admin));
		// These labels replace property names in the PDF: name prints as Tree name and note as
		// Remarks.
		update("georepo_auth", "INSERT INTO applayers (appkey, id, nameproperty, categories, tags, properties) VALUES (?, ?, 'name', '[]', '[]', ?)", appkey, ws + "-" + layer,
				"[{\"name\":\"name\",\"label\":\"Tree name\"},{\"name\":\"height\",\"label\":\"Height\"},{\"name\":\"note\",\"label\":\"Remarks\"}]");
		// Three boxes are defined. The name box shows note as its paragraph and height in its
		// table. The height box is not printable. The note box lists name in its table, which is
		// where the download test finds "Tree name: Old Oak".
		update("georepo_auth", "INSERT INTO appfeaturemodels (appkey, model) VALUES (?, ?)", appkey,
				"[{\"propertyTitle\":\"name\",\"propertyParagraph\":\"note\",\"propertiesTable\":[\"height\"],\"printable\":true},"
				+ "{\"propertyTitle\":\"height\",\"printable\":false},{\"propertyTitle\":\"note\",\"propertiesTable\":[\"name\"],\"printable\":true}]");
		Path dir = Files.createDirectories(Path.of("/var/tmp/georepo/server/apps/" + appkey + "/download"));
		Files.writeString(dir.resolve("download-" + layer + "-template.html"),
				"<html><body><h1>${featureName}</h1><p>Printed ${printDate}, 100% local</p>${boxContent}</body></html>");
		Files.writeString(dir.resolve("download-" + layer + "-box-template.html"),
				"<div><h2>${boxTitle}</h2><p>${boxDescription}</p><table>${boxAttributeContent}</table></div>");
		Files.writeString(dir.resolve("download-" + layer + "-box-attribute-template.html"), "<tr><td>${boxEntryName}:</td><td>${boxEntryValue}</td></tr>");
	}

	static int id(String user) throws Exception {
		return Integer.parseInt(query("georepo_auth", "SELECT id FROM users WHERE name = ?", user).get(0));
	}

	static int observe(String user, String species, int amount, String at) throws Exception {
		// The gfid is the last path segment of the feature URL.
		String gfid = feature.substring(feature.lastIndexOf('/') + 1);
		return call("POST", feature + "/observations", user, "pw", "application/json", "{\"speciesId\":" + species + ",\"gfid\":" + gfid
				+ ",\"amount\":" + amount + ",\"observedAt\":\"" + at + "\"}").statusCode();
	}

	static HttpResponse<byte[]> pdf(String url) throws Exception {
		// Every download is made as reader, so the PDF endpoints are exercised with read rights
		// only.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).header("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString((reader + ":pw").getBytes())).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/** The text of the PDF, and the height on the page where the given text first appears. */
	static String text(byte[] pdf, String find, float[] y) throws Exception {
		try (PDDocument d = PDDocument.load(pdf)) {
			return new PDFTextStripper() {
				protected void writeString(String s, List<TextPosition> t) throws java.io.IOException {
					// y[0] == 0 marks that no match was seen yet, so only the first chunk
					// containing find sets it; with an empty find every chunk matches, and the
					// first one wins.
					if (s.contains(find) && y[0] == 0) y[0] = t.get(0).getY();
					super.writeString(s, t);
				}
			}.getText(d);
		}
	}

	@Test
	void addObservationIsStoredForTheLayer() throws Exception {
		assertEquals(201, observe(admin, species2, 3, "2019-06-01"));
		assertEquals(List.of("3"), query("georepo_data", "SELECT amount FROM gd_" + layerId + "_observations WHERE observedat = '2019-06-01'"));
	}

	@Test
	void nonAdminIsRefused() throws Exception {
		assertEquals(403, observe(reader, species1, 9, "2018-01-01"));
		assertEquals(List.of(), query("georepo_data", "SELECT id FROM gd_" + layerId + "_observations WHERE observedat = '2018-01-01'"));
	}

	@Test
	void amountsPerSpeciesInRangeAndPerYear() throws Exception {
		// Worked sums for the 2021 range: Parus major gets 2 + 5 = 7 and Sitta europaea gets 4,
		// while the 2020-12-31 and 2022 rows fall outside it. Per year, Parus major gives 7 for
		// 2021 and 1 for 2020, and Sitta europaea gives 10 for 2022.
		for (Object[] o : new Object[][] { { species1, 2, "2021-03-01" }, { species1, 5, "2021-07-15 10:30:00" }, { species2, 4, "2021-05-05" },
				{ species1, 1, "2020-12-31" }, { species2, 10, "2022-01-01" } }) {
			assertEquals(201, observe(admin, (String) o[0], (Integer) o[1], (String) o[2]));
		}
		String range = call("GET", feature + "/observations?fromDate=2021-01-01&toDate=2021-12-31", reader, "pw", null, null).body();
		assertTrue(range.contains("{\"speciesId\":" + species1 + ",\"gfid\":") && range.contains("\"amount\":7,\"speciesName\":\"Parus major\"}"), range);
		// Range results are totals per species, so they carry no observedAt field.
		assertTrue(range.contains("\"amount\":4,\"speciesName\":\"Sitta europaea\"}") && !range.contains("observedAt"), range);
		String years = call("GET", feature + "/observations", reader, "pw", null, null).body();
		for (String s : new String[] { "\"amount\":7,\"speciesName\":\"Parus major\",\"observedAt\":\"2021\"",
				"\"amount\":1,\"speciesName\":\"Parus major\",\"observedAt\":\"2020\"", "\"amount\":10,\"speciesName\":\"Sitta europaea\",\"observedAt\":\"2022\"" }) {
			assertTrue(years.contains(s), years);
		}
	}

	@Test
	void downloadShowsTheFeatureValues() throws Exception {
		HttpResponse<byte[]> r = pdf(feature + "/download?appkey=" + appkey);
		assertEquals(200, r.statusCode());
		// An empty find only fills the unused position array; the text alone is checked here.
		String text = text(r.body(), "", new float[1]);
		for (String s : new String[] { "Old Oak", "100% local", "Tree name", "Planted in 1820", "Height: 31 m", "Remarks", "Tree name: Old Oak" }) {
			assertTrue(text.contains(s), text);
		}
	}

	@Test
	void advancedDownloadPutsNoteBoxAfterTheNamedBox() throws Exception {
		float[] plain = new float[1], advanced = new float[1];
		text(pdf(feature + "/download?appkey=" + appkey).body(), "Remarks", plain);
		// noteBoxList names Other, which no box has, and Tree name. The Remarks box is expected
		// after the named box, so its y must grow by more than 100 over the plain download.
		HttpResponse<byte[]> r = pdf(feature + "/download/advanced?appkey=" + appkey + "&noteBoxList=Other,%20Tree%20name");
		assertEquals(200, r.statusCode());
		assertTrue(text(r.body(), "Remarks", advanced).contains("Height: 31 m"));
		assertTrue(advanced[0] > plain[0] + 100, plain[0] + " / " + advanced[0]);
	}

	@Test
	void advancedDownloadIsRefusedForDiffWorkspace() throws Exception {
		// Records ws_diff as the diff workspace of ws, so an advanced download addressed to it is
		// refused with 400.
		update("georepo_meta", "INSERT INTO workspaceowners (dataworkspace, diffworkspace, createdby) VALUES (?, ?, 1)", ws, ws + "_diff");
		assertEquals(400, pdf(API + "/workspaces/" + ws + "_diff/layers/" + layer + "/features/1/download/advanced?appkey=" + appkey).statusCode());
	}
}
