package de.telderel.georepo.server;

import static de.telderel.georepo.server.ServerHarness.API;
import static de.telderel.georepo.server.ServerHarness.call;
import static de.telderel.georepo.server.ServerHarness.query;
import static de.telderel.georepo.server.ServerHarness.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The workspace jobs of georepo-server over HTTP, with the GeoServer stand-in and GreenMail. */
public class WorkspacesTest {

	static final String GS = "http://localhost:8085/geoserver/rest";
	static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * admin created the shared workspace ws in setUp and holds admin rights on it.
	 */
	static String admin, ws;

	@BeforeAll
	static void setUp() throws Exception {
		ServerHarness.start();
		admin = ServerHarness.user("wsadmin", "pw");
		// managed=true makes the server also record a diff workspace in workspaceowners, which
		// registerWithSecretNotifiesAdmins and managedGivesTheDiffWorkspace read.
		HttpResponse<String> r = call("POST", API + "/workspaces?managed=true", admin, "pw", null, null);
		assertEquals(201, r.statusCode(), r.body());
		ws = JSON.readTree(r.body()).get("name").asText();
	}

	static HttpResponse<String> geoserver(String path) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(GS + path)).header("Authorization",
				"Basic " + Base64.getEncoder().encodeToString("admin:geoserver".getBytes())).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void createWorkspaceWithAppKeyAndPublicAccess() throws Exception {
		String owner = ServerHarness.user("wsowner", "pw");
		String ownerId = query("georepo_auth", "SELECT id FROM users WHERE name = ?", owner).get(0);
		// Ensures the read-only app user exists for the publicAccess grant checked below; ON
		// CONFLICT keeps reruns from failing on the unique name.
		update("georepo_auth", "INSERT INTO users (name, password) VALUES ('georepo_app_default_readonly_user', 'x') "
				+ "ON CONFLICT (name) DO NOTHING");
		// An app key created by the owner, sent below in the georepo-appkey header.
		update("georepo_auth", "INSERT INTO appkeys (appkey, createdby) VALUES (?, ?)", "key" + owner, Integer.valueOf(ownerId));
		// Sends the create request with both Basic auth and the georepo-appkey header.
		HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
				URI.create(API + "/workspaces?managed=true&publicAccess=true")).POST(HttpRequest.BodyPublishers.noBody())
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((owner + ":pw").getBytes()))
				.header("georepo-appkey", "key" + owner).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(201, r.statusCode(), r.body());
		JsonNode created = JSON.readTree(r.body());
		String name = created.get("name").asText();
		// The creator is told that its permission on the new workspace is admin.
		assertEquals("admin", created.get("permission").asText());
		// in GeoServer: namespace, workspace settings, WFS and WMS settings
		assertTrue(geoserver("/workspaces/" + name + "/settings.json").body().contains("/georepo-server/api/workspaces"));
		assertEquals(200, geoserver("/services/wfs/workspaces/" + name + "/settings.json").statusCode());
		assertEquals(200, geoserver("/services/wms/workspaces/" + name + "/settings.json").statusCode());
		// in georepo_meta: owner row with its diff workspace, admin for the caller, read for the read-only user
		String diff = query("georepo_meta", "SELECT diffworkspace FROM workspaceowners WHERE dataworkspace = ? AND createdby = ?",
				name, Integer.valueOf(ownerId)).get(0);
		assertNotNull(diff);
		assertEquals(200, geoserver("/services/wfs/workspaces/" + diff + "/settings.json").statusCode());
		// The owner gets admin on the diff workspace as well as on the data workspace.
		assertEquals(List.of("admin"), query("georepo_meta", "SELECT rights FROM workspaces WHERE workspace = ? AND userid = ?",
				diff, Integer.valueOf(ownerId)));
		String readonlyId = query("georepo_auth", "SELECT id FROM users WHERE name = 'georepo_app_default_readonly_user'").get(0);
		// publicAccess gives the read-only app user read rights on the data workspace.
		assertEquals(List.of("read"), query("georepo_meta", "SELECT rights FROM workspaces WHERE workspace = ? AND userid = ?",
				name, Integer.valueOf(readonlyId)));
	}

	@Test
	void quotaAllowsOnlyTheAllowedWorkspaceCount() throws Exception {
		String user = ServerHarness.user("wsquota", "pw");
		// With a quota of 1, the first create succeeds and the second is refused with 403.
		update("georepo_auth", "UPDATE users SET allowedworkspacecount = 1 WHERE name = ?", user);
		assertEquals(201, call("POST", API + "/workspaces", user, "pw", null, null).statusCode());
		HttpResponse<String> second = call("POST", API + "/workspaces", user, "pw", null, null);
		assertEquals(403, second.statusCode());
	}

	@Test
	void listWorkspaces() throws Exception {
		HttpResponse<String> r = call("GET", API + "/workspaces", admin, "pw", null, null);
		assertEquals(200, r.statusCode());
		JsonNode list = JSON.readTree(r.body());
		assertEquals(1, list.size(), r.body()); // the diff workspace is not listed
		assertEquals("admin", list.get(ws).asText());
	}

	@Test
	void registerWithSecretNotifiesAdmins() throws Exception {
		String user = ServerHarness.user("wsreg", "pw");
		// Sets the secret that the register call must match.
		update("georepo_meta", "INSERT INTO workspacesecrets (workspace, secret) VALUES (?, 's3cret')", ws);
		String url = API + "/workspaces/" + ws + "/register";
		// A wrong secret is refused with 403, while the right one is accepted.
		assertEquals(403, call("POST", url, user, "pw", "application/json",
				"{\"workspace\":\"" + ws + "\",\"workspaceSecret\":\"wrong\"}").statusCode());
		assertEquals(200, call("POST", url, user, "pw", "application/json",
				"{\"workspace\":\"" + ws + "\",\"workspaceSecret\":\"s3cret\"}").statusCode());
		String userId = query("georepo_auth", "SELECT id FROM users WHERE name = ?", user).get(0);
		String diff = query("georepo_meta", "SELECT diffworkspace FROM workspaceowners WHERE dataworkspace = ?", ws).get(0);
		// Registering gives read on the data workspace and write on its diff workspace.
		assertEquals(List.of("read"), query("georepo_meta", "SELECT rights FROM workspaces WHERE workspace = ? AND userid = ?",
				ws, Integer.valueOf(userId)));
		assertEquals(List.of("write"), query("georepo_meta", "SELECT rights FROM workspaces WHERE workspace = ? AND userid = ?",
				diff, Integer.valueOf(userId)));
		MimeMessage mail = null;
		// Polls for up to about 5 s for a mail whose first To address is the workspace admin's.
		for (int i = 0; i < 50 && mail == null; i++, Thread.sleep(100)) {
			for (MimeMessage m : ServerHarness.mail.getReceivedMessages()) {
				if (m.getRecipients(Message.RecipientType.TO)[0].toString().equals(admin + "@localhost")) mail = m;
			}
		}
		assertNotNull(mail, "no mail to the workspace admin");
		assertEquals("Neue Registrierung für Ihren Workspace", mail.getSubject());
		// The mail names the registering user by address, built in user() as name@localhost.
		assertTrue(((String) mail.getContent()).contains(user + "@localhost"));
	}

	@Test
	void readAndChangeServiceSettings() throws Exception {
		String url = API + "/workspaces/" + ws + "/services/wfs/settings";
		HttpResponse<String> r = call("GET", url, admin, "pw", null, null);
		assertEquals(200, r.statusCode());
		assertTrue(JSON.readTree(r.body()).has("wfs"), r.body());
		assertEquals(200, call("PUT", url, admin, "pw", "application/json",
				"{\"wfs\":{\"title\":\"Trees of the city\",\"enabled\":true}}").statusCode());
		assertEquals("Trees of the city", JSON.readTree(geoserver("/services/wfs/workspaces/" + ws + "/settings.json").body())
				.get("wfs").get("title").asText());
	}

	@Test
	void onlyAdminsChangePermissions() throws Exception {
		String user = ServerHarness.user("wsperm", "pw");
		String userId = query("georepo_auth", "SELECT id FROM users WHERE name = ?", user).get(0);
		String sql = "SELECT rights FROM workspaces WHERE workspace = ? AND userid = ?";
		String body = "{\"name\":\"" + user + "\"}";
		// Granting write stores one rights row for the user, and the user can then read it back as
		// its own permission.
		assertEquals(200, call("PUT", API + "/workspaces/" + ws + "/permissions/write", admin, "pw", "application/json", body).statusCode());
		assertEquals(List.of("write"), query("georepo_meta", sql, ws, Integer.valueOf(userId)));
		assertEquals("{\"permission\":\"write\"}", call("GET", API + "/workspaces/" + ws + "/permissions", user, "pw", null, null).body());
		// a non-admin is refused, an unknown permission name too
		String self = "{\"name\":\"" + user + "\"}";
		// Refusals: a non-admin granting admin gets 403, an unknown permission name such as owner
		// gets 400, and the stored right stays write.
		assertEquals(403, call("PUT", API + "/workspaces/" + ws + "/permissions/admin", user, "pw", "application/json", self).statusCode());
		assertEquals(400, call("PUT", API + "/workspaces/" + ws + "/permissions/owner", admin, "pw", "application/json", body).statusCode());
		assertEquals(List.of("write"), query("georepo_meta", sql, ws, Integer.valueOf(userId)));
		// none removes it
		assertEquals(200, call("PUT", API + "/workspaces/" + ws + "/permissions/none", admin, "pw", "application/json", body).statusCode());
		assertEquals(List.of(), query("georepo_meta", sql, ws, Integer.valueOf(userId)));
		// With no row left, the permission lookup answers none.
		assertEquals("{\"permission\":\"none\"}", call("GET", API + "/workspaces/" + ws + "/permissions", user, "pw", null, null).body());
	}

	@Test
	void managedGivesTheDiffWorkspace() throws Exception {
		String diff = query("georepo_meta", "SELECT diffworkspace FROM workspaceowners WHERE dataworkspace = ?", ws).get(0);
		HttpResponse<String> r = call("GET", API + "/workspaces/" + ws + "/managed", admin, "pw", null, null);
		assertEquals(200, r.statusCode());
		// The managed endpoint returns the same diff workspace that workspaceowners records.
		assertEquals(diff, JSON.readTree(r.body()).get("diffWorkspace").asText());
	}
}
