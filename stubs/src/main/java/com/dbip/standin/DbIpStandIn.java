// Stand-in for the IP lookup service api.db-ip.com (https://api.db-ip.com/v2/free/<ip>, not available here): answers from dbip/ranges.csv over HTTPS with the self-signed key of dbip/standin.p12.
package com.dbip.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves GET /v2/free/&lt;ip&gt; with the JSON fields ipAddress, countryName and city of the range in
 * dbip/ranges.csv that holds the IPv4 address; any other address gets 404 with an error field.
 * The key store (password "standin") also serves the callers as trust store.
 */
public class DbIpStandIn {

	record Range(long first, long last, String countryName, String city) {}

	private final List<Range> ranges = new ArrayList<>();

	DbIpStandIn() throws IOException {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
				DbIpStandIn.class.getResourceAsStream("/dbip/ranges.csv"), StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null;) {
				if (line.isBlank() || line.startsWith("#")) continue;
				String[] f = line.split(",");
				ranges.add(new Range(number(f[0]), number(f[1]), f[2], f[3]));
			}
		}
	}

	/** The dotted IPv4 address as a number; -1 if it is none. */
	static long number(String ip) {
		String[] parts = ip.trim().split("\\.", -1);
		if (parts.length != 4) return -1;
		long n = 0;
		for (String p : parts) {
			if (!p.matches("\\d{1,3}") || Integer.parseInt(p) > 255) return -1;
			n = n * 256 + Integer.parseInt(p);
		}
		return n;
	}

	private void handle(HttpExchange ex) throws IOException {
		String ip = ex.getRequestURI().getPath().substring("/v2/free/".length());
		long n = number(ip);
		Range hit = null;
		for (Range r : ranges)
			if (n >= r.first() && n <= r.last()) hit = r;
		String answer = hit == null ? "{\"error\":\"this stand-in has no data for " + ip.replace("\"", "") + "\"}"
				: "{\"ipAddress\":\"" + ip + "\",\"countryName\":\"" + hit.countryName() + "\",\"city\":\"" + hit.city() + "\"}";
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(hit == null ? 404 : 200, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	public static HttpsServer start(int port) throws Exception {
		DbIpStandIn standIn = new DbIpStandIn();
		char[] password = "standin".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = DbIpStandIn.class.getResourceAsStream("/dbip/standin.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/v2/free/", standIn::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
		start(port);
		System.out.println("db-ip stand-in on https://127.0.0.1:" + port + "/v2/free/<ip>");
	}
}
