/*
 * Starts the full client stack once per JVM and gives the test classes helpers to drive it. start
 * first recreates the georepo_osm login in georepo_auth, then starts GeoserverStandIn and
 * OverpassStandIn, then the server war, and the client webapp last, so that each service is up
 * before the services that call it. call sends HTTP requests to the client, or to any absolute
 * URL, and basic builds a Basic Authorization value. update and query run SQL directly against the
 * local PostgreSQL databases, to set up state and to check what the client's jobs left behind.
 */
package de.telderel.georepo.client;

import de.overpass.standin.OverpassStandIn;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.geoserver.standin.GeoserverStandIn;

/**
 * Runs georepo-client as it ships (its web.xml) on port 8081, with georepo-server's war (web.xml, jetty-env.xml) on
 * 8080, the GeoServer stand-in on 8085 and the Overpass stand-in on 80; the client's user georepo_osm is made afresh.
 */
public class ClientHarness {

	public static final String CLIENT = "http://localhost:8081/georepo-client";
	private static Server server;
	private static final HttpClient http = HttpClient.newHttpClient();

	public static synchronized void start() throws Exception {
		// A non-null server means an earlier call finished; because the method is synchronized, a
		// concurrent caller waits instead of binding the ports a second time.
		if (server != null) return;
		// The delete runs before the insert, so repeated runs leave one georepo_osm row; the
		// stored password is the hex SHA-256 of the bytes of the name itself.
		update("georepo_auth", "DELETE FROM users WHERE name = 'georepo_osm'");
		update("georepo_auth", "INSERT INTO users (name, password) VALUES ('georepo_osm', encode(sha256('georepo_osm'::bytea),'hex'))");
		GeoserverStandIn.start(8085);
		OverpassStandIn.start(80);
		Server api = new Server(8080);
		// The war path is relative to the working directory, so runs need 001_client as working
		// directory and an already built server war.
		WebAppContext georepo = new WebAppContext("../002_server/target/georepo-server.war", "/georepo-server");
		georepo.setParentLoaderPriority(true);
		// EnvConfiguration and PlusConfiguration make Jetty read jetty-env.xml and bind its JNDI
		// entries; the client context below keeps Jetty's default configurations.
		georepo.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
				new EnvConfiguration(), new PlusConfiguration(), new JettyWebXmlConfiguration() });
		api.setHandler(georepo);
		api.start();
		// server is assigned only here, after the server war has started, and it is this field
		// that marks the harness as started.
		server = new Server(8081);
		WebAppContext wac = new WebAppContext("src/main/webapp", "/georepo-client");
		wac.setParentLoaderPriority(true);
		server.setHandler(wac);
		server.start();
	}

	/** A request to the client; headers as name, value pairs. */
	public static HttpResponse<String> call(String method, String path, String form, String... headers) throws Exception {
		// A path starting with "http" is used as the whole URL, for example the GeoServer REST
		// calls; any other path is appended to CLIENT.
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : CLIENT + path)).method(method,
				form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
		if (form != null) b.header("Content-Type", "application/x-www-form-urlencoded");
		// headers must come in name, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < headers.length; i += 2) b.header(headers[i], headers[i + 1]);
		return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static String basic(String user, String pass) {
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes());
	}

	public static int update(String database, String sql, Object... params) throws Exception {
		// Each call opens and closes its own connection as user georepo; params bind to the ?
		// placeholders in order, starting at 1.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + database, "georepo", "georepo");
				PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			return ps.executeUpdate();
		}
	}

	/** The first column of every row. */
	public static List<String> query(String database, String sql, Object... params) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + database, "georepo", "georepo");
				PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			List<String> values = new ArrayList<>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) values.add(rs.getString(1));
			}
			return values;
		}
	}
}
