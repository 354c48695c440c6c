// Stand-in for the Overpass API (http://overpass-api.de/api/interpreter, not available here): answers the two QL forms OverpassOSM sends, as CSV, from overpass/osm.xml.
package de.overpass.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.geom.Path2D;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serves POST /api/interpreter (body raw or form-encoded as data=...) for
 * [out:csv(fields; "true"; "sep")];node [k=v] (s,w,n,e);out; and
 * [out:csv(fields; "true"; "sep")];area["name"="X"]->.a;(node(area.a)[k=v];);out;
 * Areas are the closed ways of osm.xml with a name tag.
 */
public class OverpassStandIn {

	private static final Pattern HEAD = Pattern.compile(
			"\\s*\\[out:csv\\(([^;)]*)(?:;\\s*\"?(true|false)\"?\\s*(?:;\\s*\"([^\"]*)\"\\s*)?)?\\)\\]\\s*;(.*)", Pattern.DOTALL);
	private static final Pattern BBOX = Pattern.compile(
			"\\s*node\\s*\\[([^=\\]]+)=([^\\]]+)\\]\\s*\\(([^)]*)\\)\\s*;\\s*out\\s*;\\s*", Pattern.DOTALL);
	private static final Pattern AREA = Pattern.compile(
			"\\s*area\\s*\\[\\s*\"name\"\\s*=\\s*\"([^\"]*)\"\\s*\\]\\s*->\\s*\\.(\\w+)\\s*;\\s*\\(\\s*node\\s*\\(\\s*area\\.(\\w+)\\s*\\)"
			+ "\\s*\\[([^=\\]]+)=([^\\]]+)\\]\\s*;\\s*\\)\\s*;\\s*out\\s*;\\s*", Pattern.DOTALL);

	record OsmNode(String id, String lat, String lon, Map<String, String> tags) {
		double y() { return Double.parseDouble(lat); }
		double x() { return Double.parseDouble(lon); }
	}

	private final List<OsmNode> nodes = new ArrayList<>();
	private final Map<String, List<Path2D>> areas = new HashMap<>();

	OverpassStandIn() throws Exception {
		Document doc;
		try (InputStream in = OverpassStandIn.class.getResourceAsStream("/overpass/osm.xml")) {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
		Map<String, OsmNode> byId = new HashMap<>();
		NodeList nl = doc.getElementsByTagName("node");
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			OsmNode n = new OsmNode(e.getAttribute("id"), e.getAttribute("lat"), e.getAttribute("lon"), tags(e));
			nodes.add(n);
			byId.put(n.id(), n);
		}
		NodeList wl = doc.getElementsByTagName("way");
		for (int i = 0; i < wl.getLength(); i++) {
			Element w = (Element) wl.item(i);
			String name = tags(w).get("name");
			NodeList nds = w.getElementsByTagName("nd");
			if (name == null || nds.getLength() < 4) continue;
			Path2D.Double p = new Path2D.Double();
			for (int j = 0; j < nds.getLength(); j++) {
				OsmNode c = byId.get(((Element) nds.item(j)).getAttribute("ref"));
				if (j == 0) p.moveTo(c.x(), c.y()); else p.lineTo(c.x(), c.y());
			}
			p.closePath();
			areas.computeIfAbsent(name, k -> new ArrayList<>()).add(p);
		}
	}

	private static Map<String, String> tags(Element e) {
		Map<String, String> tags = new LinkedHashMap<>();
		NodeList tl = e.getElementsByTagName("tag");
		for (int i = 0; i < tl.getLength(); i++) {
			Element t = (Element) tl.item(i);
			tags.put(t.getAttribute("k"), t.getAttribute("v"));
		}
		return tags;
	}

	private static String unquote(String s) {
		s = s.trim();
		return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
	}

	/** Answers the query as CSV; null if the query is not one of the two forms. */
	String query(String q) {
		Matcher h = HEAD.matcher(q);
		if (!h.matches()) return null;
		Matcher b = BBOX.matcher(h.group(4)), a = AREA.matcher(h.group(4));
		String key, value;
		List<OsmNode> hits = new ArrayList<>();
		if (b.matches()) {
			key = unquote(b.group(1)); value = unquote(b.group(2));
			String[] c = b.group(3).split(",");
			if (c.length != 4) return null;
			double s = Double.parseDouble(c[0].trim()), w = Double.parseDouble(c[1].trim());
			double n = Double.parseDouble(c[2].trim()), e = Double.parseDouble(c[3].trim());
			for (OsmNode o : nodes)
				if (o.y() >= s && o.y() <= n && o.x() >= w && o.x() <= e) hits.add(o);
		} else if (a.matches() && a.group(2).equals(a.group(3))) {
			key = unquote(a.group(4)); value = unquote(a.group(5));
			for (OsmNode o : nodes)
				for (Path2D p : areas.getOrDefault(a.group(1), List.of()))
					if (p.contains(o.x(), o.y())) { hits.add(o); break; }
		} else {
			return null;
		}
		String[] fields = h.group(1).split(",");
		for (int i = 0; i < fields.length; i++) fields[i] = unquote(fields[i]);
		String sep = h.group(3) != null ? h.group(3) : "\t";
		StringBuilder out = new StringBuilder();
		if (!"false".equals(h.group(2))) {
			List<String> head = new ArrayList<>();
			for (String f : fields) head.add(f.startsWith("::") ? "@" + f.substring(2) : f);
			out.append(String.join(sep, head)).append('\n');
		}
		for (OsmNode o : hits) {
			if (!value.equals(o.tags().get(key))) continue;
			List<String> row = new ArrayList<>();
			for (String f : fields) {
				row.add(switch (f) {
					case "::type" -> "node";
					case "::id" -> o.id();
					case "::lat" -> o.lat();
					case "::lon" -> o.lon();
					default -> o.tags().getOrDefault(f, "");
				});
			}
			out.append(String.join(sep, row)).append('\n');
		}
		return out.toString();
	}

	private void handle(HttpExchange ex) throws java.io.IOException {
		int code = 400;
		String answer;
		try {
			String body = "GET".equals(ex.getRequestMethod()) ? ex.getRequestURI().getRawQuery()
					: new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (body != null && body.startsWith("data=")) body = URLDecoder.decode(body.substring(5), StandardCharsets.UTF_8);
			answer = body == null ? null : query(body);
			// Every query outside the two forms gets status 400 with this plain-text line, where
			// the real Overpass API would evaluate it.
			if (answer == null) answer = "Error: this Overpass stand-in only answers the two query forms of OverpassOSM.\n";
			else code = 200;
		} catch (RuntimeException e) {
			answer = "Error: " + e + "\n";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", (code == 200 ? "text/csv" : "text/plain") + "; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	public static HttpServer start(int port) throws Exception {
		OverpassStandIn standIn = new OverpassStandIn();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/interpreter", standIn::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		start(port);
		System.out.println("Overpass stand-in on http://127.0.0.1:" + port + "/api/interpreter");
	}
}
