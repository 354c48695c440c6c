/*
 * Runs the /api/apps endpoints over HTTP against the started server. The results are checked
 * directly in the georepo_auth tables and in the icon and invoice files on disk. setUp makes one
 * activated template key, owned by provider. Tests either derive a customer key from it through
 * the API, or insert a key row with sqlKey to set up an activation case. The static users and the
 * template are shared by all tests, so a test that changes them must restore them.
 */
package de.telderel.georepo.server;

import static de.telderel.georepo.server.ServerHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs of /api/apps against the running server, and the rules of the activation. */
class AppControllerTest {

	static final String APPS = API + "/apps";
	/**
	 * Directory where the server keeps the icon set of each key; the tests read those files
	 * directly.
	 */
	static final String ICONS = "/var/tmp/georepo/server/apps/";
	static final ObjectMapper json = new ObjectMapper();
	/**
	 * JSON address fields spliced into the bodies that create keys.
	 */
	static final String ADDRESS = "\"addressStreet\":\"Hauptstr.\",\"addressStreetnumber\":\"1\",\"addressPostcode\":\"12345\",\"addressCity\":\"Berlin\"";
	static String provider, customer, template, alias;

	@BeforeAll
	static void setUp() throws Exception {
		start();
		provider = validUser("appprov");
		customer = validUser("appcust");
		// Made unique per run with nanoTime, so rows and invoice names left from earlier runs
		// never match.
		alias = "maps" + System.nanoTime();
		// A body without templateKey makes a template key. Its activatedat is set directly below,
		// because a derived key can only be activated once its template is.
		template = newKey(provider, "{\"alias\":\"" + alias + "\",\"organisation\":\"Prov GmbH\"," + ADDRESS + "}");
		// the template's own purchase is not under test here
		update("georepo_auth", "UPDATE appkeys SET activatedat = now() WHERE appkey = ?", template);
	}

	static String validUser(String prefix) throws Exception {
		// Gives the account an e-mail built from its name with a dotted domain, since activation
		// refuses owners without a valid mail.
		String name = user(prefix, "pw");
		update("georepo_auth", "UPDATE users SET email = name || '@mail.example' WHERE name = ?", name);
		return name;
	}

	static String newKey(String user, String body) throws Exception {
		var r = call("POST", APPS + "/", user, "pw", "application/json", body);
		// The response body is passed as the failure message, so a refused key shows the server's
		// reason.
		assertEquals(200, r.statusCode(), r.body());
		return json.readTree(r.body()).get("appKey").asText();
	}

	static String customerKey() throws Exception {
		// The key is made from the template, so it takes the template's alias and icon set and is
		// owned by customer.
		return newKey(customer, "{\"templateKey\":\"" + template + "\",\"ownerName\":\"Kunde AG\"," + ADDRESS + "}");
	}

	/** A key row made directly, for the activation rules. */
	static String sqlKey(String owner, String templateKey, String ownerName) throws Exception {
		String key = "k" + System.nanoTime();
		// Skips the API and its checks. The SELECT takes the owner's id from users, so an unknown
		// owner name inserts nothing, while a null templateKey or ownerName is stored as null.
		update("georepo_auth", "INSERT INTO appkeys (appkey, alias, templatekey, createdby, ownername, address_street, address_postcode, address_city)"
				+ " SELECT ?, 'a', ?, id, ?, 'Weg', '1', 'Ort' FROM users WHERE name = ?", key, templateKey, ownerName, owner);
		return key;
	}

	static int activate(String user, String key) throws Exception {
		// Only the status is returned, for the activation tests to compare with 400, 403, 409 or
		// 500.
		return call("POST", APPS + "/activate?appkey=" + key, user, "pw", null, null).statusCode();
	}

	static List<String> activatedAt(String key) throws Exception {
		// A list holding one null means the row exists but was never activated.
		return query("georepo_auth", "SELECT activatedat FROM appkeys WHERE appkey = ?", key);
	}

	static void put(String path, String body) throws Exception {
		assertEquals(200, call("PUT", APPS + path, customer, "pw", "application/json", body).statusCode(), path);
	}

	static void assertSubset(JsonNode sent, JsonNode got) {
		sent.fields().forEachRemaining(e -> {
			// Each sent field except appKey must come back equal; fields present only in the
			// response are ignored.
			if (!e.getKey().equals("appKey")) assertEquals(e.getValue(), got.get(e.getKey()), e.getKey());
		});
	}

	@Test
	void keyIsMadeFromATemplateWithItsIconsAndListed() throws Exception {
		String key = customerKey();
		// The derived key inherits the alias of its template.
		assertEquals(List.of(alias), query("georepo_auth", "SELECT alias FROM appkeys WHERE appkey = ?", key));
		// A full icon set is 31 files, the 128-pixel icon among them.
		assertEquals(31, new File(ICONS + key + "/icons").list().length);
		BufferedImage icon = ImageIO.read(new File(ICONS + key + "/icons/icon-128x128-" + key + ".png"));
		assertEquals(128, icon.getWidth());

		assertTrue(call("GET", APPS + "/", customer, "pw", null, null).body().contains(key));
		// Reading a single key also reports its template and the organisation of the template's
		// provider.
		JsonNode shown = json.readTree(call("GET", APPS + "/?appkey=" + key, customer, "pw", null, null).body());
		assertEquals(template, shown.get("templateKey").asText());
		assertEquals("Prov GmbH", shown.get("providerOrganisation").asText());

		// An unknown template key is refused with 400.
		var bad = call("POST", APPS + "/", customer, "pw", "application/json", "{\"templateKey\":\"nokey\"}");
		assertEquals(400, bad.statusCode());
	}

	@Test
	void settingsAreStoredAndReadBackByOthers() throws Exception {
		String key = customerKey();
		// Umlauts, booleans, numbers, nested objects and arrays, so that each kind of value is
		// checked on the way back.
		JsonNode config = json.readTree("{\"appKey\":\"" + key + "\",\"appName\":\"Bäume\",\"routing\":true,\"fontSize\":14,"
				+ "\"search\":{\"google\":true,\"bing\":false,\"featureSearch\":[{\"layer\":\"l1\",\"fields\":[\"name\"]}]},"
				+ "\"auth\":{\"rememberMe\":true,\"changePassword\":false},\"leftDrawerComponent\":[\"layers\"],\"sizeLimitImage\":{\"width\":800,\"height\":600}}");
		JsonNode layer = json.readTree("{\"id\":\"ws-l1\",\"name\":\"Trees\",\"categories\":[\"a\"],\"tags\":[{\"tag\":\"oak\"}],"
				+ "\"visible\":true,\"classType\":\"poi\",\"descriptionProperty\":\"note\",\"properties\":[{\"name\":\"n\",\"label\":\"Name\",\"type\":\"text\"}]}");
		String baselayers = "[{\"name\":\"osm\",\"url\":\"https://tile.example/{z}/{x}/{y}.png\"}]";
		String details = "[{\"lang\":\"de\",\"text\":\"Hallo\"}]";
		put("/config", config.toString());
		put("/layers", "{\"appKey\":\"" + key + "\",\"appLayerConfigurations\":[" + layer + "]}");
		put("/baselayers", "{\"appKey\":\"" + key + "\",\"appBaseLayerConfigurations\":" + baselayers + "}");
		put("/details", "{\"appKey\":\"" + key + "\",\"appDetails\":" + details + "}");
		put("/" + key + "/manifest", "{\"appKey\":\"" + key + "\",\"appManifest\":{\"short_name\":\"Bäume\"}}");

		// The provider, not the customer who wrote them, reads everything back.
		assertSubset(config, json.readTree(call("GET", APPS + "/config?appkey=" + key, provider, "pw", null, null).body()));
		JsonNode layers = json.readTree(call("GET", APPS + "/layers?appkey=" + key, provider, "pw", null, null).body());
		assertSubset(layer, layers.get("appLayerConfigurations").get(0));
		JsonNode base = json.readTree(call("GET", APPS + "/baselayers?appkey=" + key, provider, "pw", null, null).body());
		assertEquals(json.readTree(baselayers), base.get("appBaseLayerConfigurations"));
		assertEquals(json.readTree(details), json.readTree(call("GET", APPS + "/" + key + "/details", provider, "pw", null, null).body()));
		// The manifest is checked in the appmanifests table itself, stored as the JSON text that
		// was sent.
		assertEquals(List.of("{\"short_name\":\"Bäume\"}"), query("georepo_auth", "SELECT manifest FROM appmanifests WHERE appkey = ?", key));

		// Writing stays with the key's owner: the provider gets 403.
		assertEquals(403, call("PUT", APPS + "/config", provider, "pw", "application/json", config.toString()).statusCode());
	}

	@Test
	void uploadedIconReplacesTheIconSet() throws Exception {
		String key = customerKey();
		BufferedImage red = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = red.getGraphics();
		g.setColor(java.awt.Color.RED);
		g.fillRect(0, 0, 64, 64);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(red, "png", png);
		// The upload answers 202, and the launch image read next is built from it.
		assertEquals(202, uploadIcon(key, "logo.png", png.toByteArray()));
		BufferedImage icon = ImageIO.read(new File(ICONS + key + "/icons/apple-launch-750x1334-" + key + ".png"));
		assertEquals(1334, icon.getHeight());
		// The centre pixel (375, 667 is half of 750 by 1334) must be the source red, so the
		// 64-pixel image was scaled up to the full launch size.
		assertEquals(red.getRGB(0, 0), icon.getRGB(375, 667));
		// a refused upload leaves the icon set as it is
		assertEquals(500, uploadIcon(key, "logo.jpg", png.toByteArray()));
		assertEquals(31, new File(ICONS + key + "/icons").list().length);
	}

	static int uploadIcon(String key, String name, byte[] image) throws Exception {
		// Builds the request itself, with a Basic header of base64 "user:pw" and a PNG content
		// type whatever the file name.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(APPS + "/icons/" + name + "?appkey=" + key))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((customer + ":pw").getBytes()))
				.header("Content-Type", "image/png").PUT(HttpRequest.BodyPublishers.ofByteArray(image)).build(),
				java.net.http.HttpResponse.BodyHandlers.ofString()).statusCode();
	}

	@Test
	void overviewListsTheActivatedAppsOfATemplate() throws Exception {
		// Two keys of the customer on the template; only the first is activated, and each gets a
		// config naming its app.
		String activated = sqlKey(customer, template, "X"), open = sqlKey(customer, template, "Y");
		update("georepo_auth", "UPDATE appkeys SET activatedat = now() WHERE appkey = ?", activated);
		update("georepo_auth", "INSERT INTO appconfigs (appkey, appname) VALUES (?, 'A'), (?, 'B')", activated, open);
		String overview = call("GET", APPS + "/overview?appkey=" + template, customer, "pw", null, null).body();
		// The overview shows the activated key with its app name as title and leaves out the key
		// that is not activated.
		assertTrue(overview.contains(activated) && overview.contains("\"title\":\"A\""), overview);
		assertFalse(overview.contains(open));
	}

	@Test
	void activationNumbersRendersAndMailsTheInvoice() throws Exception {
		// The owner name holds HTML markup, to check that the invoice escapes it.
		String key = newKey(customer, "{\"templateKey\":\"" + template + "\",\"ownerName\":\"Kunde <b>AG</b>\"," + ADDRESS + "}");
		var r = call("POST", APPS + "/activate?appkey=" + key, customer, "pw", null, null);
		assertEquals(200, r.statusCode(), r.body());
		assertNotNull(json.readTree(r.body()).get("activatedAt"));

		List<String> invoice = query("georepo_auth", "SELECT name FROM appinvoices WHERE appkey = ?", key);
		// Invoice names start with RE-, then the template's alias and a fixed marker.
		assertTrue(invoice.get(0).startsWith("RE-" + alias + "-##TEST##-"), invoice.toString());
		// The PDF lies under invoices, in a folder named after the current year.
		File pdf = new File("/var/tmp/georepo/server/invoices/" + java.time.Year.now() + "/" + invoice.get(0) + ".pdf");
		assertTrue(pdf.length() > 0);
		// the customer's name is text in the invoice
		assertTrue(Files.readString(Path.of(pdf.getPath().replace(".pdf", ".html"))).contains("Kunde &lt;b&gt;AG&lt;/b&gt;"));
		// Mails are matched by the invoice name in their subject; sorting the recipients makes the
		// order of sending irrelevant.
		String recipients = java.util.Arrays.stream(mail.getReceivedMessages()).filter(m -> subject(m).contains(invoice.get(0)))
				.map(m -> to(m)).sorted().collect(Collectors.joining(","));
		// One copy goes to each of the customer, the provider and a fixed third address.
		assertEquals(String.join(",", customer + "@mail.example", provider + "@mail.example", "info@company.example"), recipients);
	}

	static String subject(MimeMessage m) {
		// Wraps checked exceptions so the method can run inside a stream lambda.
		try { return m.getSubject(); } catch (Exception e) { throw new RuntimeException(e); }
	}

	static String to(MimeMessage m) {
		try { return m.getAllRecipients()[0].toString(); } catch (Exception e) { throw new RuntimeException(e); }
	}

	@Test
	void activationNeedsAValidOwnerMail() throws Exception {
		String noMail = user("appnomail", "pw"); // e-mail name@localhost has no dot
		String key = sqlKey(noMail, template, "Z");
		// The owner's mail is rejected with 400, and neither the activation nor an invoice row is
		// kept.
		assertEquals(400, activate(noMail, key));
		assertEquals(java.util.Collections.singletonList(null), activatedAt(key));
		assertEquals(List.of(), query("georepo_auth", "SELECT name FROM appinvoices WHERE appkey = ?", key));
	}

	@Test
	void activationIsForTheOwnerOnceOnly() throws Exception {
		String key = sqlKey(customer, template, "Z");
		// Only the owner may activate; the provider gets 403.
		assertEquals(403, activate(provider, key));
		update("georepo_auth", "UPDATE appkeys SET activatedat = now() WHERE appkey = ?", key);
		// Once activatedat is set, a second activation is a conflict, 409.
		assertEquals(409, activate(customer, key));
	}

	@Test
	void activationNeedsAnActivatedTemplateOfAnEnabledCreator() throws Exception {
		String otherTemplate = sqlKey(provider, null, "T");
		String key = sqlKey(customer, otherTemplate, "Z");
		// A derived key cannot be activated while its template is not; the server answers 500.
		assertEquals(500, activate(customer, key));
		update("georepo_auth", "UPDATE appkeys SET activatedat = now() WHERE appkey = ?", otherTemplate);
		// The template is now activated, but its creator is disabled, which still gives 500.
		update("georepo_auth", "UPDATE users SET enabled = false WHERE name = ?", provider);
		try {
			assertEquals(500, activate(customer, key));
		} finally {
			// provider is shared by every test, so it is enabled again even when the assertion
			// fails.
			update("georepo_auth", "UPDATE users SET enabled = true WHERE name = ?", provider);
		}
		assertEquals(java.util.Collections.singletonList(null), activatedAt(key));
	}

	@Test
	void failedInvoiceReleasesItsNumberAndDeactivatesTheKey() throws Exception {
		String key = sqlKey(customer, template, null); // no customer name for the invoice
		// The invoice cannot be made, so activation fails with 500; the key stays unactivated and
		// no invoice row remains.
		assertEquals(500, activate(customer, key));
		assertEquals(java.util.Collections.singletonList(null), activatedAt(key));
		assertEquals(List.of(), query("georepo_auth", "SELECT name FROM appinvoices WHERE appkey = ?", key));
	}

	@Test
	void detailsReadsAreLoggedWithoutGeolocation() throws Exception {
		String key = sqlKey(customer, template, "Z");
		update("georepo_auth", "INSERT INTO appdetails (appkey, appdetails) VALUES (?, '[]')", key);
		assertEquals(200, call("GET", APPS + "/" + key + "/details", provider, "pw", null, null).statusCode());
		// The read is logged with a null country, shown as none, since the key does not store
		// geolocation.
		assertEquals(List.of("none " + APPS + "/" + key + "/details"), logged(key));
	}

	@Test
	void detailsReadsOfAKeyThatStoresGeoIPAreLoggedWithTheCallersPlace() throws Exception {
		String key = sqlKey(customer, template, "Z");
		update("georepo_auth", "INSERT INTO appdetails (appkey, appdetails) VALUES (?, '[]')", key);
		// storegeoip makes the access log look up where the caller is.
		update("georepo_auth", "UPDATE appkeys SET storegeoip = true WHERE appkey = ?", key);
		// The first address of X-Forwarded-For is taken as the caller; the expected country and
		// region are what the server's lookup yields for it.
		assertEquals(200, call("GET", APPS + "/" + key + "/details", provider, "pw", null, null,
				"X-Forwarded-For", "203.0.113.9, 10.0.0.1").statusCode());
		assertEquals(List.of("Westgau " + APPS + "/" + key + "/details"), logged(key));
		// Only that first address is stored as ip, next to its region.
		assertEquals(List.of("203.0.113.9 Auenfeld"), query("georepo_auth", "SELECT ip || ' ' || region FROM geoaccesslog WHERE appkey = ?", key));
	}

	/** The country and url of each geoaccesslog row of the key, once there is one. */
	static List<String> logged(String key) throws Exception {
		List<String> logged = List.of();
		// Polls up to 50 times, sleeping 100 ms after each try, so about five seconds, and stops
		// at the first non-empty result.
		for (int i = 0; i < 50 && logged.isEmpty(); i++, Thread.sleep(100)) {
			try { // the filter logs on its own thread and makes the table on first use
				logged = query("georepo_auth", "SELECT coalesce(country, 'none') || ' ' || url FROM geoaccesslog WHERE appkey = ?", key);
			} catch (java.sql.SQLException e) {}
		}
		// Stays empty if nothing was logged in that time, which makes the callers' equality checks
		// fail.
		return logged;
	}
}
