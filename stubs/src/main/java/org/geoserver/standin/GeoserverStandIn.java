// Stand-in for GeoServer (not available here): an in-memory REST catalog and OWS GetCapabilities on port 8085 at /geoserver.
package org.geoserver.standin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * REST (Basic auth admin/geoserver) under /geoserver/rest: namespaces and workspaces, workspace settings, WFS/WMS
 * settings per workspace, data stores and feature types, in XML or JSON (by extension, else by Accept/Content-Type).
 * OWS under /geoserver/{ws}/{ows|wms|wfs|wcs}: WFS and WMS GetCapabilities from the catalog, an ExceptionReport else.
 * One dispatcher thread serves all requests, so the catalog needs no locking.
 */
public class GeoserverStandIn {

	static final ObjectMapper JSON = new ObjectMapper();

	/** A workspace with its namespace URI, settings, service settings, data stores and feature types. */
	static class Workspace {
		String uri;
		Map<String, Object> settings = new LinkedHashMap<>();
		Map<String, Map<String, Object>> services = new HashMap<>();
		Map<String, Map<String, Object>> stores = new TreeMap<>();
		Map<String, Map<String, Object>> types = new TreeMap<>();
	}

	/**
	 * The catalog lives only in memory and starts empty at each start, unlike GeoServer, which
	 * keeps its catalog in its data directory across restarts.
	 */
	final Map<String, Workspace> catalog = new TreeMap<>();

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
		System.out.println("GeoServer stand-in at http://localhost:" + (args.length > 0 ? args[0] : "8085") + "/geoserver");
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/geoserver", new GeoserverStandIn()::handle);
		server.start();
		return server;
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring("/geoserver".length());
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (!path.startsWith("/rest/")) {
				ows(ex, path, body);
			} else if (!("Basic " + Base64.getEncoder().encodeToString("admin:geoserver".getBytes()))
					.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"GeoServer Realm\"");
				send(ex, 401, "text/plain", "Unauthorized");
			} else {
				rest(ex, path.substring("/rest/".length()), body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	void rest(HttpExchange ex, String path, String body) throws Exception {
		String ext = path.matches(".*\\.(xml|json)") ? path.substring(path.lastIndexOf('.') + 1) : null;
		String[] s = (ext == null ? path : path.substring(0, path.lastIndexOf('.'))).split("/");
		String types = ex.getRequestHeaders().getFirst("Accept") + ex.getRequestHeaders().getFirst("Content-Type");
		boolean json = "json".equals(ext) || ext == null && types.contains("json");
		StringBuilder route = new StringBuilder(ex.getRequestMethod());
		for (int i = 0; i < s.length; i++) {
			route.append(i == 0 ? " " : "/").append(i % 2 == 0 ? s[i] : "*");
		}
		Map.Entry<String, Map<String, Object>> in = body.isBlank() ? null : parse(body);
		String href = "http://" + ex.getRequestHeaders().getFirst("Host") + "/geoserver/rest/" + String.join("/", s) + "/";
		String r = route.toString();
		if (r.equals("POST namespaces") || r.equals("POST workspaces")) {
			String name = (String) in.getValue().get(r.endsWith("namespaces") ? "prefix" : "name");
			if (name == null || catalog.containsKey(name)) {
				send(ex, name == null ? 400 : 409, "text/plain", "Workspace " + name + " missing or exists.");
				return;
			}
			Workspace ws = new Workspace();
			ws.uri = (String) in.getValue().getOrDefault("uri", "http://" + name);
			catalog.put(name, ws);
			created(ex, href + name);
			return;
		} else if (r.equals("GET workspaces")) {
			list(ex, json, "workspaces", "workspace", catalog.keySet(), href);
			return;
		}
		Workspace ws = catalog.get(s.length > 3 && s[0].equals("services") ? s[3] : s.length > 1 ? s[1] : "");
		if (ws == null && s[0].matches("workspaces|services")) {
			send(ex, 404, "text/plain", "No such workspace: " + path);
			return;
		}
		Map<String, Object> store = ws != null && s.length > 3 && s[0].equals("workspaces") ? ws.stores.get(s[3]) : null;
		Map<String, Object> type = ws != null && s.length > 5 ? ws.types.get(s[5]) : null;
		switch (r) {
		case "GET workspaces/*":
			// Only the name is given back, while GeoServer's workspace answer also carries links
			// to the workspace's data, coverage and WMS stores.
			reply(ex, json, "workspace", Map.of("name", s[1]));
			break;
		case "GET workspaces/*/settings":
			reply(ex, json, "settings", ws.settings);
			break;
		case "PUT workspaces/*/settings":
			merge(ws.settings, in.getValue());
			send(ex, 200, "text/plain", "");
			break;
		case "GET services/*/workspaces/*/settings":
			if (ws.services.containsKey(s[1])) {
				reply(ex, json, s[1], ws.services.get(s[1]));
			} else {
				send(ex, 404, "text/plain", "No " + s[1] + " settings for workspace " + s[3]);
			}
			break;
		case "PUT services/*/workspaces/*/settings":
			if (!s[1].equals(in.getKey())) {
				send(ex, 400, "text/plain", "Expected " + s[1] + " settings, got " + in.getKey());
				return;
			}
			merge(ws.services.computeIfAbsent(s[1], k -> new LinkedHashMap<>()), in.getValue());
			send(ex, 200, "text/plain", "");
			break;
		case "GET workspaces/*/datastores":
			list(ex, json, "dataStores", "dataStore", ws.stores.keySet(), href);
			break;
		case "POST workspaces/*/datastores":
			String storeName = (String) in.getValue().get("name");
			if (storeName == null || ws.stores.containsKey(storeName)) {
				send(ex, storeName == null ? 400 : 409, "text/plain", "Data store " + storeName + " missing or exists.");
				return;
			}
			in.getValue().put("workspace", Map.of("name", s[1]));
			ws.stores.put(storeName, in.getValue());
			created(ex, href + storeName);
			break;
		case "GET workspaces/*/featuretypes":
		case "GET workspaces/*/datastores/*/featuretypes":
			list(ex, json, "featureTypes", "featureType", ws.types.values().stream()
					.filter(t -> s.length < 4 || ((Map<?, ?>) t.get("store")).get("name").equals(s[3]))
					.map(t -> (String) t.get("name")).collect(Collectors.toList()), href);
			break;
		case "POST workspaces/*/datastores/*/featuretypes":
			String typeName = (String) in.getValue().get("name");
			if (store == null || typeName == null || ws.types.containsKey(typeName)) {
				send(ex, store == null ? 404 : typeName == null ? 400 : 409, "text/plain",
						"Data store " + s[3] + " unknown or feature type " + typeName + " missing or exists.");
				return;
			}
			// The feature type is stored without opening the data store, unlike GeoServer, which
			// reads attributes and bounds from the store's data and refuses a name it cannot find
			// there; the srs here defaults to EPSG:4326.
			Map<String, Object> t = new LinkedHashMap<>(Map.of("nativeName", typeName, "title", typeName,
					"srs", "EPSG:4326", "enabled", true));
			merge(t, in.getValue());
			t.put("store", Map.of("name", s[3]));
			ws.types.put(typeName, t);
			created(ex, href + typeName);
			break;
		case "GET workspaces/*/datastores/*":
		case "GET workspaces/*/datastores/*/featuretypes/*":
		case "PUT workspaces/*/datastores/*/featuretypes/*":
			Map<String, Object> found = s.length > 5 ? type : store;
			if (found == null || s.length > 5 && !((Map<?, ?>) type.get("store")).get("name").equals(s[3])) {
				send(ex, 404, "text/plain", "No such resource: " + path);
			} else if (r.startsWith("PUT")) {
				merge(found, in == null ? Map.of() : in.getValue());
				found.put("name", s[5]);
				send(ex, 200, "text/plain", "");
			} else {
				reply(ex, json, s.length > 5 ? "featureType" : "dataStore", found);
			}
			break;
		case "GET layers/*":
			String layer = s[1].substring(s[1].indexOf(':') + 1);
			String wsName = s[1].contains(":") ? s[1].substring(0, s[1].indexOf(':')) : null;
			for (Map.Entry<String, Workspace> w : catalog.entrySet()) {
				if ((wsName == null || wsName.equals(w.getKey())) && w.getValue().types.containsKey(layer)) {
					reply(ex, json, "layer", Map.of("name", layer, "type", "VECTOR",
							"resource", Map.of("name", w.getKey() + ":" + layer)));
					return;
				}
			}
			send(ex, 404, "text/plain", "No such layer: " + s[1]);
			break;
		// Every other route, DELETE included, gets 404 here, whereas GeoServer's REST API also
		// deletes workspaces, stores and feature types.
		default:
			send(ex, 404, "text/plain", "Not served by the stand-in: " + r);
		}
	}

	void ows(HttpExchange ex, String path, String body) throws Exception {
		String[] s = path.replaceFirst("^/", "").split("/");
		// Only workspace endpoints such as /ws/wfs are served, so the global /ows, /wfs and /wms
		// endpoints that GeoServer offers across all workspaces get 404 here.
		Workspace ws = s.length == 2 && s[1].matches("ows|wms|wfs|wcs") ? catalog.get(s[0]) : null;
		if (ws == null) {
			send(ex, 404, "text/plain", "No such service: " + path);
			return;
		}
		Map<String, String> q = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8).toLowerCase(),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String request = q.get("request");
		String service = q.getOrDefault("service", s[1].matches("wms|wfs") ? s[1] : "");
		if (request == null && body.trim().startsWith("<")) {
			Element root = xml(body);
			request = root.getTagName().replaceAll(".*:", "");
			service = root.getAttribute("service");
		}
		service = service.toUpperCase();
		if (!"GetCapabilities".equalsIgnoreCase(request) || !service.matches("WFS|WMS")) {
			exception(ex, "OperationNotSupported", "The stand-in serves only WFS and WMS GetCapabilities, not " + service + " " + request + ".");
			return;
		}
		Map<String, Object> settings = ws.services.getOrDefault(service.toLowerCase(), Map.of());
		if ("false".equals(String.valueOf(settings.get("enabled")))) {
			exception(ex, "ServiceNotEnabled", "Service " + service + " is disabled for workspace " + s[0]);
			return;
		}
		String title = esc(settings.getOrDefault("title", service));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// The version or acceptversions parameter is ignored: WFS is always answered as 2.0.0 and
		// WMS as 1.3.0, while GeoServer also serves WFS 1.0.0 and 1.1.0 and WMS 1.1.1 on request.
		if (service.equals("WFS")) {
			sb.append("<wfs:WFS_Capabilities version=\"2.0.0\" xmlns=\"http://www.opengis.net/wfs/2.0\" xmlns:wfs=\"http://www.opengis.net/wfs/2.0\"")
					.append(" xmlns:ows=\"http://www.opengis.net/ows/1.1\" xmlns:").append(s[0]).append("=\"").append(esc(ws.uri))
					.append("\"><ows:ServiceIdentification><ows:Title>").append(title)
					.append("</ows:Title><ows:ServiceType>WFS</ows:ServiceType><ows:ServiceTypeVersion>2.0.0</ows:ServiceTypeVersion>")
					.append("</ows:ServiceIdentification><FeatureTypeList>");
			for (Map<String, Object> t : ws.types.values()) {
				sb.append("<FeatureType><Name>").append(s[0]).append(':').append(esc(t.get("name"))).append("</Name><Title>")
						.append(esc(t.get("title"))).append("</Title><DefaultCRS>urn:ogc:def:crs:")
						.append(esc(t.get("srs")).replace(":", "::")).append("</DefaultCRS></FeatureType>");
			}
			sb.append("</FeatureTypeList></wfs:WFS_Capabilities>");
		} else {
			sb.append("<WMS_Capabilities version=\"1.3.0\" xmlns=\"http://www.opengis.net/wms\"><Service><Name>WMS</Name><Title>")
					.append(title).append("</Title></Service><Capability><Request><GetCapabilities><Format>text/xml</Format>")
					.append("</GetCapabilities></Request><Exception><Format>XML</Format></Exception><Layer><Title>").append(title).append("</Title>");
			for (Map<String, Object> t : ws.types.values()) {
				sb.append("<Layer queryable=\"1\"><Name>").append(esc(t.get("name"))).append("</Name><Title>").append(esc(t.get("title")))
						.append("</Title><CRS>").append(esc(t.get("srs"))).append("</CRS></Layer>");
			}
			sb.append("</Layer></Capability></WMS_Capabilities>");
		}
		send(ex, 200, "text/xml", sb.toString());
	}

	static void exception(HttpExchange ex, String code, String text) throws IOException {
		send(ex, 400, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ows:ExceptionReport version=\"2.0.0\" "
				+ "xmlns:ows=\"http://www.opengis.net/ows/1.1\"><ows:Exception exceptionCode=\"" + code
				+ "\"><ows:ExceptionText>" + esc(text) + "</ows:ExceptionText></ows:Exception></ows:ExceptionReport>");
	}

	/** Copies the values that are not null, as GeoServer does when modifying settings and resources. */
	static void merge(Map<String, Object> target, Map<String, Object> values) {
		values.forEach((k, v) -> {
			if (v != null) {
				target.put(k, v);
			}
		});
	}

	/** Reads a JSON body {"root": {...}} or an XML body <root>...</root> into root name and contents. */
	static Map.Entry<String, Map<String, Object>> parse(String body) throws Exception {
		if (body.trim().startsWith("{")) {
			return JSON.readValue(body, new TypeReference<LinkedHashMap<String, Map<String, Object>>>() {})
					.entrySet().iterator().next();
		}
		Element root = xml(body);
		return Map.entry(root.getTagName(), toMap(root));
	}

	static Element xml(String body) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(body)))
				.getDocumentElement();
	}

	/** Child elements become keys (an entry's key attribute names it), repeated ones a list, leaves their text. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> toMap(Element e) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element c = (Element) n;
				boolean leaf = true;
				for (Node k = c.getFirstChild(); k != null; k = k.getNextSibling()) {
					leaf &= !(k instanceof Element);
				}
				String text = c.getTextContent().trim();
				Object v = !leaf ? toMap(c) : text.matches("true|false") ? (Object) Boolean.valueOf(text) : text;
				m.merge(c.hasAttribute("key") ? c.getAttribute("key") : c.getTagName(), v, (a, b) -> {
					List<Object> l = a instanceof List ? (List<Object>) a : new ArrayList<>(List.of(a));
					l.add(b);
					return l;
				});
			}
		}
		return m;
	}

	@SuppressWarnings("unchecked")
	static void toXml(StringBuilder sb, String name, Object v, boolean entries) {
		if (v instanceof List) {
			((List<Object>) v).forEach(o -> toXml(sb, name, o, false));
		} else if (v != null) {
			sb.append(entries ? "<entry key=\"" + esc(name) + "\">" : "<" + name + ">");
			if (v instanceof Map) {
				((Map<String, Object>) v).forEach((k, o) -> toXml(sb, k, o, name.equals("connectionParameters")));
			} else {
				sb.append(esc(v));
			}
			sb.append("</").append(entries ? "entry" : name).append('>');
		}
	}

	static void reply(HttpExchange ex, boolean json, String root, Map<String, Object> content) throws IOException {
		StringBuilder sb = new StringBuilder();
		toXml(sb, root, content, false);
		send(ex, 200, json ? "application/json" : "application/xml", json ? JSON.writeValueAsString(Map.of(root, content)) : sb.toString());
	}

	/**
	 * Lists as XML, or as JSON in the shape the server's DTOs (dto.DataStoresList, dto.GeoserverFeatureTypesList) read:
	 * {"dataStores":[{"dataStore":[{"name","href"}]}]}, and {"dataStores":""} when empty, as GeoServer answers then.
	 */
	static void list(HttpExchange ex, boolean json, String plural, String single, Collection<String> names, String href)
			throws IOException {
		if (json) {
			List<Map<String, String>> items = names.stream().map(n -> Map.of("name", n, "href", href + n + ".json"))
					.collect(Collectors.toList());
			send(ex, 200, "application/json", JSON.writeValueAsString(Map.of(plural, items.isEmpty() ? "" : List.of(Map.of(single, items)))));
			return;
		}
		StringBuilder sb = new StringBuilder("<" + plural + ">");
		for (String n : names) {
			sb.append('<').append(single).append("><name>").append(esc(n)).append("</name><atom:link xmlns:atom=\"http://www.w3.org/2005/Atom\" ")
					.append("rel=\"alternate\" href=\"").append(esc(href + n + ".xml")).append("\" type=\"application/xml\"/></").append(single).append('>');
		}
		send(ex, 200, "application/xml", sb.append("</").append(plural).append('>').toString());
	}

	static void created(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		send(ex, 201, "text/plain", "");
	}

	static String esc(Object o) {
		return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** REST answers carry a length; OWS answers are chunked as GeoServer streams them. */
	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
		boolean rest = ex.getRequestURI().getPath().startsWith("/geoserver/rest/");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : rest ? bytes.length : 0);
		ex.getResponseBody().write(bytes);
	}
}
