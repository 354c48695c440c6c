/*
 * Creates GeoServer feature types over database tables through the REST API, reusing the settings
 * and headers of GeoserverLayer. createNewLayer first asks GeoserverWorkspace for the workspace's
 * PostGIS data store, and when none is found it posts a new one built from DataStoreXML. It then
 * posts the feature type to that store. recalculateFeatureType later asks GeoServer to rebuild an
 * existing feature type. The database user and password must be set through their setters before
 * createNewLayer creates a store, because they go into its connection parameters. All writes go
 * through send, which turns any status outside 200 to 201 into an IOException.
 */
package de.telderel.georepo.server.geoserver;

import de.telderel.commons.http.URLResponse;
import de.telderel.commons.ws.http.HttpMethod;
import de.telderel.commons.ws.http.HttpURLClient;
import de.telderel.georepo.server.GeorepoDatasource;
import de.telderel.georepo.server.GeorepoTools;
import de.telderel.georepo.server.dto.DataStoreXML;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.simpleframework.xml.core.Persister;

/**
 * Publishes tables of the database georepo_data (localhost:5432) as feature types of a workspace's PostGIS data
 * store in GeoServer.
 */
public class GeoserverPostgisLayer extends GeoserverLayer {

	/**
	 * Read only when a data store is created; if the setters were not called, the connection
	 * parameters carry null for these values.
	 */
	private String dbUserName;
	private String dbUserPass;

	public GeoserverPostgisLayer(ServletContext context) {
		super(context);
	}

	public void setDbUserName(String dbUserName) {
		this.dbUserName = dbUserName;
	}

	public void setDbUserPass(String dbUserPass) {
		this.dbUserPass = dbUserPass;
	}

	/** @return whether GeoServer has a layer of this name */
	public boolean layerExists(String layerName) throws IOException {
		URLResponse response = HttpURLClient.sendRequest(geoserverRestUrl + "/layers/"
				+ URLEncoder.encode(layerName, StandardCharsets.UTF_8).replace("+", "%20") + ".xml", null, null, null,
				HttpMethod.GET, null, geoserverUser, geoserverPass, false, false);
		// Any status but 200, a server error included, reads as the layer not existing.
		return response.getStatusCode() == 200;
	}

	/**
	 * Publishes the table as a feature type, creating the workspace's PostGIS data store (named after the
	 * workspace with GeorepoDatasource's prefix) where missing.
	 *
	 * @return name of the feature type: the normalized title, "_" and the table name */
	public String createNewLayer(String workspace, String title, String table) throws IOException {
		GeoserverWorkspace ws = new GeoserverWorkspace(geoserverRestUrl, headers, geoserverUser, geoserverPass);
		String datastoreName = ws.getDatasource(workspace, GeoserverDatasourceType.PostGIS);
		if (datastoreName == null) {
			datastoreName = GeorepoDatasource.georepoDatasourcePrefix + workspace;
			Map<String, String> connection = new LinkedHashMap<>();
			connection.put("host", "localhost");
			connection.put("port", "5432");
			connection.put("database", "georepo_data");
			connection.put("schema", "public");
			connection.put("user", dbUserName);
			connection.put("passwd", dbUserPass);
			connection.put("dbtype", "postgis");
			DataStoreXML dataStore = new DataStoreXML();
			dataStore.setName(datastoreName);
			dataStore.setType(GeoserverDatasourceType.PostGIS.name());
			dataStore.setEnabled(true);
			dataStore.setConnectionParameters(connection);
			StringWriter body = new StringWriter();
			try {
				// Persister serializes the DataStoreXML into the dataStore XML body; any failure
				// there is wrapped as IOException, so the store is not posted.
				new Persister().write(dataStore, body);
			} catch (Exception e) {
				throw new IOException(e);
			}
			send(HttpMethod.POST, "/workspaces/" + workspace + "/datastores", null, body.toString(),
					"Creation of data store " + datastoreName);
		}
		// The published name joins the normalized title and the table with an underscore, while
		// nativeName keeps the bare table, so GeoServer reads from the table but publishes under
		// the joined name.
		String featureType = GeorepoTools.normalize(title) + "_" + table;
		send(HttpMethod.POST, "/workspaces/" + workspace + "/datastores/" + datastoreName + "/featuretypes", null,
				"<featureType><name>" + featureType + "</name><nativeName>" + table + "</nativeName><title>"
						+ title.replace("&", "&amp;").replace("<", "&lt;") + "</title></featureType>",
				"Creation of feature type " + featureType);
		return featureType;
	}

	/** Lets GeoServer recalculate the feature type's attributes and bounds from its table. */
	public void recalculateFeatureType(String workspace, String datasource, String featureType) throws IOException {
		// The recalculate query names nativebbox, latlonbbox and attributes, and the body carries
		// only the feature type's name.
		send(HttpMethod.PUT, "/workspaces/" + workspace + "/datastores/" + datasource + "/featuretypes/" + featureType,
				Map.of("recalculate", "nativebbox,latlonbbox,attributes"),
				"<featureType><name>" + featureType + "</name></featureType>",
				"Recalculation of feature type " + featureType);
	}

	private void send(HttpMethod method, String path, Map<String, String> query, String body, String what)
			throws IOException {
		URLResponse response = HttpURLClient.sendRequest(geoserverRestUrl + path, query, headers, body, method, null,
				geoserverUser, geoserverPass, false, false);
		// Only 200 and 201 count as success; e.g. a 204 or a 401 throws, with the given
		// description and the status.
		if (response.getStatusCode() < 200 || response.getStatusCode() > 201) {
			throw new IOException(what + " failed with status " + response.getStatusCode() + ".");
		}
	}
}
