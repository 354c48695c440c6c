/*
 * Lists the feature types that GeoServer holds under one data store of one workspace, using its
 * REST API with the credentials given to the constructor. getFeatureTypes throws on any status
 * other than 200. It then turns GeoServer's JSON into one flat list, and returns an empty list for
 * a store that has none.
 */
package de.telderel.georepo.server;

import de.telderel.commons.http.URLResponse;
import de.telderel.commons.json.JsonConverter;
import de.telderel.commons.ws.http.HttpMethod;
import de.telderel.commons.ws.http.HttpURLClient;
import de.telderel.georepo.server.dto.GeoserverFeatureType;
import de.telderel.georepo.server.dto.GeoserverFeatureTypes;
import de.telderel.georepo.server.dto.GeoserverFeatureTypesList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Reads the feature types that GeoServer publishes. */
public class GeorepoFeature {

	/**
	 * In the code shown here, this is used only in the error message; the request itself goes to
	 * geoserverRestUrl.
	 */
	private String geoserverUrl;
	private Map<String, String> headers;
	private String geoserverUser;
	private String geoserverPass;

	public GeorepoFeature(String geoserverUrl, Map<String, String> headers, String geoserverUser, String geoserverPass) {
		this.geoserverUrl = geoserverUrl;
		this.headers = headers;
		this.geoserverUser = geoserverUser;
		this.geoserverPass = geoserverPass;
	}

	/** @return the feature types of the workspace's data store */
	public List<GeoserverFeatureType> getFeatureTypes(String geoserverRestUrl, String workspace, String datasource)
			throws IOException {
		// A GET on featuretypes.json authenticated with the stored GeoServer user and password.
		URLResponse response = HttpURLClient.sendRequest(geoserverRestUrl + "/workspaces/" + workspace + "/datastores/"
				+ datasource + "/featuretypes.json", null, null, null, HttpMethod.GET, null, geoserverUser,
				geoserverPass, false, false);
		// Any status but 200, including a missing workspace or data store, is turned into an
		// IOException that names both.
		if (response.getStatusCode() != 200) {
			throw new IOException("Listing feature types of " + workspace + "/" + datasource + " at " + geoserverUrl
					+ " failed with status " + response.getStatusCode() + ".");
		}
		List<GeoserverFeatureType> featureTypes = new ArrayList<>();
		// GeoServer answers {"featureTypes":""} for a data store without feature types.
		if (!response.getResponseBody().equals("{\"featureTypes\":\"\"}")) {
			// The parsed body holds groups of feature types; each group's list is appended, so the
			// result is one flat list in GeoServer's order.
			for (GeoserverFeatureTypes fts : JsonConverter.fromJson(response.getResponseBody(), GeoserverFeatureTypesList.class)
					.getFeatureTypes()) {
				featureTypes.addAll(fts.getFeatureType());
			}
		}
		return featureTypes;
	}
}
