package de.telderel.georepo.server;

import com.dbip.standin.DbIpStandIn;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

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

/** Runs georepo-server as it ships (web.xml, jetty-env.xml) on port 8080 with the GeoServer and db-ip stand-ins and GreenMail. */
public class ServerHarness {

	public static final String API = "http://localhost:8080/georepo-server/api";
	public static final String REGISTRATION = "http://localhost:8080/georepo-server/registration";
	/**
	 * Public so tests can read the mails the server sent.
	 */
	public static GreenMail mail;
	private static Server server;
	private static final HttpClient http = HttpClient.newHttpClient();

	public static synchronized void start() throws Exception {
		// Every test class calls start; only the first call, serialized by synchronized, builds
		// the server.
		if (server != null) return;
		mail = new GreenMail(new ServerSetup(3025, "localhost", "smtp"));
		mail.setUser("info@localhost", "info@localhost", "info");
		mail.start();
		GeoserverStandIn.start(8085);
		DbIpStandIn.start(443);
		// the stand-in starts with an empty catalog: workspaces recorded by earlier runs exist no more (names are reused)
		update("georepo_meta", "DELETE FROM workspaceowners");
		update("georepo_meta", "DELETE FROM workspaces");
		server = new Server(8080);
		WebAppContext wac = new WebAppContext("src/main/webapp", "/georepo-server");
		// Parent-first loading lets the web app use classes already on the test classpath before
		// its own WEB-INF ones.
		wac.setParentLoaderPriority(true);
		// EnvConfiguration reads jetty-env.xml and PlusConfiguration binds its JNDI entries, so
		// the app gets its resources as configured in those files.
		wac.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
				new EnvConfiguration(), new PlusConfiguration(), new JettyWebXmlConfiguration() });
		server.setHandler(wac);
		server.start();
	}

	/** A new enabled user with the given password (and e-mail name@localhost); returns its name. */
	public static String user(String prefix, String password) throws Exception {
		// The nanoTime suffix keeps names unique across tests and across runs against the same
		// database.
		String name = prefix + System.nanoTime();
		// The password is stored as the hex SHA-256 of its text, computed by PostgreSQL.
		update("georepo_auth", "INSERT INTO users (name, password, email) VALUES (?, encode(sha256(?::bytea),'hex'), ?)",
				name, password, name + "@localhost");
		return name;
	}

	public static HttpResponse<String> call(String method, String url, String user, String pass, String contentType,
			String body, String... headers) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).method(method,
				body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (user != null) {
			b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes()));
		}
		if (contentType != null) b.header("Content-Type", contentType);
		// Extra headers come as name, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2) b.header(headers[i], headers[i + 1]);
		return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static Connection db(String database) throws Exception {
		// Each helper opens a fresh connection and closes it, so no connection state is shared
		// between calls.
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + database, "georepo", "georepo");
	}

	public static int update(String database, String sql, Object... params) throws Exception {
		try (Connection c = db(database); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			return ps.executeUpdate();
		}
	}

	/** The first column of every row. */
	public static List<String> query(String database, String sql, Object... params) throws Exception {
		try (Connection c = db(database); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			List<String> values = new ArrayList<>();
			// getString yields null for SQL NULL, which secretOf relies on after a secret is
			// cleared.
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) values.add(rs.getString(1));
			}
			return values;
		}
	}
}
