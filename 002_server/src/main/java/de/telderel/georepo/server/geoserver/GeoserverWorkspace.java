/*
 * Drives a GeoServer instance over its REST API. It creates a namespace and its WFS and WMS
 * services, changes workspace and per-service settings, switches the WFS service level, and lists
 * datastores and feature types. Every request goes through HttpURLClient with the admin user and
 * password given at construction. Methods without a workspace argument use the name fixed by the
 * five-argument constructor, while the listing and transaction methods take the workspace on each
 * call. The create, modify and transaction calls accept only status 200 or 201.
 */
package de.telderel.georepo.server.geoserver;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

import de.telderel.commons.http.URLResponse;
import de.telderel.commons.json.JsonConverter;
import de.telderel.commons.ws.http.HttpMethod;
import de.telderel.commons.ws.http.HttpURLClient;
import de.telderel.georepo.server.GeorepoConstants;
import de.telderel.georepo.server.dto.DataStore;
import de.telderel.georepo.server.dto.DataStoreXML;
import de.telderel.georepo.server.dto.DataStores;
import de.telderel.georepo.server.dto.DataStoresList;
import de.telderel.georepo.server.dto.GeoserverFeatureType;
import de.telderel.georepo.server.dto.GeoserverFeatureTypes;
import de.telderel.georepo.server.dto.GeoserverFeatureTypesList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.core.Persister;

/**
 * Instances hold no connection; each method builds its own request from these fields.
 */
public class GeoserverWorkspace {

	private String geoserverRestUrl = null;
	/**
	 * Default headers, sent by namespace creation, WFS and WMS creation and the transaction
	 * switch; the settings methods send their own JSON header map instead.
	 */
	private Map<String, String> headers = null;
	private String geoserverAdmin = null;
	private String geoserverPass = null;

	/**
	 * Null unless the five-argument constructor was used; createWorkspace, the settings methods
	 * and the service creators build their paths from it.
	 */
	private String workspace = null;

	public GeoserverWorkspace(String geoserverRestUrl, Map<String, String> headers, String geoserverAdmin,
			String geoserverPass) {
		this.geoserverRestUrl = geoserverRestUrl;
		this.headers = headers;
		this.geoserverAdmin = geoserverAdmin;
		this.geoserverPass = geoserverPass;
	}

	public GeoserverWorkspace(String workspaceName, String geoserverRestUrl, Map<String, String> headers,
			String geoserverAdmin, String geoserverPass) {
		this.workspace = workspaceName;
		this.geoserverRestUrl = geoserverRestUrl;
		this.headers = headers;
		this.geoserverAdmin = geoserverAdmin;
		this.geoserverPass = geoserverPass;
	}

	/**
	 * Creating the workspace means posting a namespace with the stored name, so an instance built
	 * without one throws IllegalArgumentException.
	 */
	public void createWorkspace() throws IOException {
		createNamespace(workspace);
	}

	public void createNamespace(String namespace) throws IOException {
		if (namespace == null) {
			throw new IllegalArgumentException("Cannot create namespace null.");
		}

		// For namespace demo the prefix is demo and the URI is the REST base URL followed by
		// /namespaces/demo.
		String namespaceUri = geoserverRestUrl + "/namespaces/" + namespace;
		String body = "<namespace><prefix>" + namespace + "</prefix>" + "<uri>" + namespaceUri + "</uri></namespace>";
		URLResponse response = null;
		try {
			response = HttpURLClient.sendRequest(geoserverRestUrl + "/namespaces", null, this.headers, body, HttpMethod.POST,
					null, geoserverAdmin, geoserverPass, false, false);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}
		// Only 200 and 201 pass. InternalError is an Error, not an Exception, so callers that
		// catch Exception do not intercept it; the other write methods repeat this check.
		if (response.getStatusCode() >= 200 && response.getStatusCode() <= 201) {
			return;
		} else {
			throw new InternalError(
					"Creation of namespace " + namespace + " failed with status " + response.getStatusCode() + ".");
		}
	}

	/**
	 * Serialises the settings to JSON, prints it to standard output and PUTs it to the settings
	 * resource of the stored workspace.
	 */
	public void modifyWorkspaceSettings(String charset, String proxyBaseUrl, Contact contact, String onlineResource,
			boolean enabled) throws IOException {
		WorkspaceSettings settings = new WorkspaceSettings();
		settings.setCharset(charset);
		settings.setContact(contact);
		settings.setProxyBaseUrl(proxyBaseUrl);
		settings.setOnlineResource(onlineResource);

		String body = JsonConverter.toJson(settings);
		System.out.println("Sending settings json to workspace:\n" + body);

		String url = geoserverRestUrl + "/workspaces/" + workspace + "/settings";
		// This local map hides the headers field, so only the JSON content type is sent here.
		Map<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "application/json");

		URLResponse response = HttpURLClient.sendRequest(url, null, headers, body, HttpMethod.PUT, null, geoserverAdmin,
				geoserverPass, false, false);
		if (response.getStatusCode() >= 200 && response.getStatusCode() <= 201) {
			return;
		} else {
			throw new InternalError(
					"Modification of workspace " + workspace + " failed with status " + response.getStatusCode() + ".");
		}
	}

	/**
	 * @param service wms or wfs
	 * @throws IOException
	 */
	public void modifyWorkspaceOWSSettings(String service, ServiceSettings serviceSettings) throws IOException {

		String body = JsonConverter.toJson(serviceSettings);
		System.out.println("Sending settings json to service:\n" + body);

		// For service wfs and workspace demo this targets /services/wfs/workspaces/demo/settings
		// under the REST base URL.
		String url = geoserverRestUrl + "/services/" + service + "/workspaces/" + workspace + "/settings";
		Map<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "application/json");

		URLResponse response = HttpURLClient.sendRequest(url, null, headers, body, HttpMethod.PUT, null, geoserverAdmin,
				geoserverPass, false, false);
		if (response.getStatusCode() >= 200 && response.getStatusCode() <= 201) {
			return;
		} else {
			throw new InternalError(
					"Modification of workspace " + workspace + " failed with status " + response.getStatusCode() + ".");
		}

	}

	/**
	 * @param service wms or wfs
	 * @throws Exception
	 */
	public String getWorkspaceOWSSettings(String service) throws Exception {

		// Returns the raw response body unparsed; a failing status becomes an InternalError.
		String url = geoserverRestUrl + "/services/" + service + "/workspaces/" + workspace + "/settings";
		Map<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "application/json");

		URLResponse response = HttpURLClient.sendRequest(url, null, headers, null, HttpMethod.GET, null, geoserverAdmin,
				geoserverPass, false, false);
		if (response.getStatusCode() >= 200 && response.getStatusCode() <= 201) {
			return response.getResponseBody();
		} else {
			throw new InternalError(
					"Retrieval of workspace " + workspace + " settings failed with status " + response.getStatusCode() + ".");
		}

	}

	/**
	 * Sends WFS service level COMPLETE when transactional and BASIC otherwise; the workspace
	 * parameter hides the field, and a bad status surfaces as IOException rather than
	 * InternalError.
	 */
	public void setTransactional(boolean transactional, String workspace) throws IOException {
		URLResponse response = null;
		String body = null;
		if (transactional) {
			body = "<wfs><serviceLevel>COMPLETE</serviceLevel></wfs>";
		} else {
			body = "<wfs><serviceLevel>BASIC</serviceLevel></wfs>";
		}
		try {
			response = HttpURLClient.sendRequest(geoserverRestUrl + "/services/wfs/workspaces/" + workspace + "/settings",
					null, headers, body, HttpMethod.PUT, null, geoserverAdmin, geoserverPass, false, false);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}

		if (response.getStatusCode() >= 200 && response.getStatusCode() <= 201) {
			return;
		} else {
			throw new IOException("Enabling/ Disabling of transaction support for workspace " + workspace
					+ " failed with status " + response.getStatusCode() + ".");
		}
	}

	/**
	 * Collects datastore names from the nested JSON in response order; a body that does not map to
	 * DataStoresList is ignored and yields an empty list.
	 */
	public List<String> getDatasources(String workspace) throws IOException {

		String url = "/workspaces/" + workspace + "/datastores.json";

		URLResponse response = HttpURLClient.sendRequest(geoserverRestUrl + url, null, null, null, HttpMethod.GET, null,
				geoserverAdmin, geoserverPass, false, false);

		ArrayList<String> datasources = new ArrayList<>();

		try {
			DataStoresList dataStoresList = JsonConverter.fromJson(response.getResponseBody(), DataStoresList.class);
			for (DataStores dataStores : dataStoresList.getDataStores()) {
				for (DataStore ds : dataStores.getDataStore()) {
					System.out.println(ds.getName());
					datasources.add(ds.getName());
				}
			}
		} catch (JsonMappingException ignored) {
		}

		return datasources;
	}

	/**
	 * Fetches each datastore's XML in turn, one request per store. It returns the name of the
	 * first store whose type equals the requested one, or null when none matches or the workspace
	 * has no stores.
	 */
	public String getDatasource(String workspace, GeoserverDatasourceType datasourceType) throws IOException {

		Persister persister = new Persister();

		List<String> datasourceNames = getDatasources(workspace);
		for (String ds : datasourceNames) {

			String datasourceXML = getDatasourceXML(workspace, ds);
			DataStoreXML dataStore = null;
			try {
				// The false argument turns off strict parsing, so XML elements without a matching
				// field in DataStoreXML are ignored.
				dataStore = persister.read(DataStoreXML.class, datasourceXML, false);
			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException(e);
			}

			String datasourceTypeName = datasourceType.toString();
			// Enum names are compared as they are, except PostGISJNDI, whose GeoServer type string
			// is PostGIS (JNDI).
			if (datasourceType == GeoserverDatasourceType.PostGISJNDI) {
				datasourceTypeName = "PostGIS (JNDI)";
			}

			if (dataStore.getType().equals(datasourceTypeName)) {
				return dataStore.getName();
			}
		}

		return null;
	}

	public String getDatasourceXML(String workspace, String datasource) throws IOException {
		// A null datastore name is rejected before any request is made.
		if (datasource == null) {
			throw new IOException("Missing value datasource.");
		}
		URLResponse response = HttpURLClient
				.sendRequest(
						geoserverRestUrl + "/workspaces/" + workspace + "/datastores/" + datasource + ".xml", null,
						null, null, HttpMethod.GET, null, geoserverAdmin, geoserverPass, false, false);
		return response.getResponseBody();
	}

	public List<GeoserverFeatureType> getWorkspaceFeatureTypes(String workspace, boolean includeDiffLayers)
			throws IOException {
		if (workspace == null) {
			throw new IOException("Missing value workspace.");
		}

		URLResponse response = HttpURLClient.sendRequest(
				geoserverRestUrl + "/workspaces/" + workspace + "/featuretypes.json", null, null, null, HttpMethod.GET,
				null, geoserverAdmin, geoserverPass, false, false);

		List<GeoserverFeatureType> featureTypes = new ArrayList<>();

		if (response.getResponseBody().equals("{\"featureTypes\":\"\"}")) {
			return featureTypes;
		}

		if (response.getResponseBody().equals("{\"featureTypes\":\"\"}")) {
			// geoserver returns an empty string instead of an empty list
			// for ({featureTypes : [] }
			return featureTypes;
		}

		try {
			GeoserverFeatureTypesList ftl = JsonConverter.fromJson(response.getResponseBody(), GeoserverFeatureTypesList.class);
			for (GeoserverFeatureTypes fts : ftl.getFeatureTypes()) {
				for (GeoserverFeatureType ft : fts.getFeatureType()) {
					// Unless includeDiffLayers is true, names ending in the diff-table suffix are
					// left out.
					if (includeDiffLayers == false && ft.getName().endsWith(GeorepoConstants.diffTableSuffix)) {
						continue;
					}
					// href and description are set to null on each kept entry, so these two fields
					// come back empty to callers.
					ft.setHref(null);
					ft.setDescription(null);
					featureTypes.add(ft);
				}
			}
			// Sorted by name with String.compareTo, which is case-sensitive: Roads sorts before
			// rivers because uppercase letters come first.
			featureTypes.sort((o1, o2) -> o1.getName().compareTo(o2.getName()));
			return featureTypes;
		} catch (JsonMappingException jme) {
			// A body of any other unexpected shape becomes an InternalError.
			throw new InternalError("Could not resolve feature types.");
		}
	}

	public void createWFSService() throws IOException {
		if (workspace == null) {
			throw new IllegalArgumentException("Cannot create WFS service for workspace null.");
		}

		String url = geoserverRestUrl + "/services/wfs/workspaces/" + workspace + "/settings.xml";
		// The template is read from wfs-raw.xml beside this class on the classpath, decoded with
		// the platform default charset and sent unchanged; createWMSService does the same with
		// wms-raw.xml.
		String body = new String(this.getClass().getResourceAsStream("wfs-raw.xml").readAllBytes());
		URLResponse response = null;
		try {
			response = HttpURLClient.sendRequest(url, null, headers, body, HttpMethod.PUT, null, geoserverAdmin,
					geoserverPass, false, false);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}
		if (response.getStatusCode() >= 200 && response.getStatusCode() <= 201) {
			return;
		} else {
			throw new InternalError("Creation of wfs service for workspace " + workspace + " failed with status "
					+ response.getStatusCode() + ".");
		}
	}

	public void createWMSService() throws IOException {
		if (workspace == null) {
			throw new IllegalArgumentException("Cannot create WMS service for workspace null.");
		}

		String url = geoserverRestUrl + "/services/wms/workspaces/" + workspace + "/settings.xml";
		String body = new String(this.getClass().getResourceAsStream("wms-raw.xml").readAllBytes());
		URLResponse response = null;
		try {
			response = HttpURLClient.sendRequest(url, null, headers, body, HttpMethod.PUT, null, geoserverAdmin,
					geoserverPass, false, false);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}
		if (response.getStatusCode() >= 200 && response.getStatusCode() <= 201) {
			return;
		} else {
			throw new InternalError("Creation of wms service for workspace " + workspace + " failed with status "
					+ response.getStatusCode() + ".");
		}
	}

	/**
	 * Prints the JSON produced for a sample ServiceSettings with empty texts and a Keywords object
	 * holding null, showing how such values serialise.
	 */
	public static void main(String[] args) throws JsonProcessingException {
		ServiceSettings settings = new ServiceSettings();
		settings.setTitle("title");
		settings.setEnabled(true);
		settings.setAbstrct("");
		settings.setAccessConstraints("");
		settings.setMaintainer("");
		Keywords k = new Keywords();
		k.setString(null);
		settings.setKeywords(k);

		System.out.println(JsonConverter.toJson(settings));
	}
}
