package de.telderel.georepo.client;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/** Runs georepo-client as it ships (its web.xml) on port 8081. */
public class ClientHarness {

	public static final String CLIENT = "http://localhost:8081/georepo-client";
	private static Server server;
	private static final HttpClient http = HttpClient.newHttpClient();

	public static synchronized void start() throws Exception {
		if (server != null) return;
		server = new Server(8081);
		WebAppContext wac = new WebAppContext("src/main/webapp", "/georepo-client");
		wac.setParentLoaderPriority(true);
		server.setHandler(wac);
		server.start();
	}

	/** A request to the client; headers as name, value pairs. */
	public static HttpResponse<String> call(String method, String path, String form, String... headers) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(CLIENT + path)).method(method,
				form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
		if (form != null) b.header("Content-Type", "application/x-www-form-urlencoded");
		for (int i = 0; i < headers.length; i += 2) b.header(headers[i], headers[i + 1]);
		return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static String basic(String user, String pass) {
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes());
	}
}
