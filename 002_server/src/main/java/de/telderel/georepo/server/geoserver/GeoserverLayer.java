/*
 * Reads GeoServer's connection settings from the servlet context once, at construction, and keeps
 * them for subclasses and callers. getWorkspacesXML fetches the workspace list over REST with the
 * configured user and password. workspaceExists searches a list in that XML form for one name. The
 * shared headers map is set to an XML content type and is handed out by reference, so subclasses
 * such as GeoserverPostgisLayer send it with their requests.
 */
package de.telderel.georepo.server.geoserver;

import de.telderel.commons.http.URLResponse;
import de.telderel.commons.ws.http.HttpMethod;
import de.telderel.commons.ws.http.HttpURLClient;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Access to GeoServer, configured by the init parameters geoserverUrl, geoserverRestUrl, geoserverUser and
 * geoserverPass (cf. web.xml).
 */
public class GeoserverLayer {

	protected String geoserverUrl;
	protected String geoserverRestUrl;
	protected String geoserverUser;
	protected String geoserverPass;
	/**
	 * Mutable and shared: getHeaders returns this map itself, so an entry a caller adds goes out
	 * with later requests that use it.
	 */
	protected Map<String, String> headers = new HashMap<>();

	public GeoserverLayer(ServletContext context) {
		// getInitParameter returns null for a missing parameter, and nothing here checks for that.
		geoserverUrl = context.getInitParameter("geoserverUrl");
		geoserverRestUrl = context.getInitParameter("geoserverRestUrl");
		geoserverUser = context.getInitParameter("geoserverUser");
		geoserverPass = context.getInitParameter("geoserverPass");
		headers.put("Content-Type", "text/xml");
	}

	public String getGeoserverUrl() {
		return geoserverUrl;
	}

	public String getGeoserverRestUrl() {
		return geoserverRestUrl;
	}

	public String getGeoserverUser() {
		return geoserverUser;
	}

	public String getGeoserverPass() {
		return geoserverPass;
	}

	/** @return the headers of requests with an XML body */
	public Map<String, String> getHeaders() {
		return headers;
	}

	/** @return GeoServer's list of workspaces as XML */
	public String getWorkspacesXML() throws IOException {
		URLResponse response = HttpURLClient.sendRequest(geoserverRestUrl + "/workspaces.xml", null, null, null,
				HttpMethod.GET, null, geoserverUser, geoserverPass, false, false);
		// Any status other than 200 counts as a failure, and the body is then not returned.
		if (response.getStatusCode() != 200) {
			throw new IOException("Listing workspaces failed with status " + response.getStatusCode() + ".");
		}
		return response.getResponseBody();
	}

	/** @return whether the workspace list (as from getWorkspacesXML) names the workspace */
	public boolean workspaceExists(String workspacesXML, String workspace) throws IOException {
		try {
			// Every element named name is compared, at any depth in the document, and the match
			// must be exact and case-sensitive; e.g. "Roads" does not match "roads".
			NodeList names = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(workspacesXML))).getElementsByTagName("name");
			for (int i = 0; i < names.getLength(); i++) {
				if (names.item(i).getTextContent().equals(workspace)) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			throw new IOException("Could not read the workspace list.", e);
		}
	}
}
