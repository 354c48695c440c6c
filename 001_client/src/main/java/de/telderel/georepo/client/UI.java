/*
 * Serves two HTML pages over JAX-RS GET, each built by string concatenation. One is a fixed admin
 * page put together from six private builders, and each builder returns a POST form aimed at a
 * client path that creates or changes workspaces, permissions and layers. The other reads a
 * comma-separated workspace list from the servlet init parameters and fetches each workspace's
 * feature types as JSON from the configured repository server, using a configured user and
 * password. It then renders one list entry for each known layer name that reported a last-updated
 * value. That list response returns the caller's Origin in a CORS header only when the Origin is
 * on a fixed allow-list.
 */
package de.telderel.georepo.client;

import de.telderel.commons.dto.GeorepoFeatureType;
import de.telderel.commons.http.URLResponse;
import de.telderel.commons.json.JsonConverter;
import de.telderel.commons.ws.http.HttpMethod;
import de.telderel.commons.ws.http.HttpURLClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * Mapped at the root path, so the paths on the methods below are the full resource paths; every
 * member is static and no instance is needed.
 */
@Provider
@Path("")
public class UI {

    public static String DATASOURCE_PREFIX = "gd_";

    /**
     * Appends the six forms in a fixed order (workspace create, workspace modify, permission add,
     * permission remove, layer create, layer modify), with a break after each one. Nothing here
     * depends on the request.
     */
    @GET
    @Path("/opendata/ui")
    public static Response getOpendataInterface(@Context ServletContext ctx) throws Exception {

        StringBuilder s = new StringBuilder();
        s.append("<html>");
        s.append("<head>");
        s.append("<meta charset=\"utf-8\"/>");
        s.append("<title>georepo internal client</title>");
        s.append("<meta name=\"robots\" content=\"noindex,nofollow\">");
        s.append("</head>");
        s.append("<body>");
        s.append("<p><b>acme systems geodata updater</b></p>");
        s.append(getWorkspaceCreateForm());
        s.append("</br>");
        s.append(getWorkspaceModifyForm());
        s.append("</br>");
        s.append(getAddWorkspacePermissionForm());
        s.append("</br>");
        s.append(getRemoveWorkspacePermissionForm());
        s.append("</br>");
        s.append(getLayerCreateForm());
        s.append("</br>");
        s.append(getLayerModifyForm());
        s.append("</br>");
        s.append("</body>");
        s.append("</html>");

        // Status 200 with the whole page as a string entity; this method declares no content type,
        // so the runtime chooses it.
        return Response.ok().entity(s.toString()).build();

    }

    /**
     * Makes one pass per configured workspace: fetch its feature types, pick out the last-updated
     * values of a fixed set of layer names, then append an entry for each one found. All
     * workspaces add to a single list, and the Origin check runs only after the list is complete.
     */
    @Produces("text/html")
    @GET
    @Path("/opendata/list")
    public static Response getOpendataList(@Context ServletContext ctx, @Context HttpServletRequest req, @QueryParam("lang") String lang) throws Exception {

        // The init parameter must be set. It is split on commas with no trimming, so "ws1, ws2"
        // gives " ws2" with a leading space, and that space ends up in the request URL.
        String odWorkspaces = ctx.getInitParameter("gr-client-opendata-workspaces");
        ArrayList<String> workspaces = new ArrayList<>(Arrays.asList(odWorkspaces.split(",")));

        StringBuilder list = new StringBuilder();

        list.append("<ul>");

        for(String ws : workspaces) {

            // With a base of B and workspace ws1 this yields
            // B/georepo-server/api/workspaces/ws1/featuretypes; the workspace name is inserted
            // without encoding.
            String georepoUrl = ctx.getInitParameter("GEOREPO_URL") + "/georepo-server/api/workspaces/" + ws + "/featuretypes";
            // Stays null when the request or the JSON conversion throws, because that exception is
            // only printed and the loop goes on to build this workspace's entries.
            List<GeorepoFeatureType> featureTypes = null;
            try {
                // Sent as GET, with the user and password taken from init parameters; the
                // remaining arguments are passed as null or false.
                URLResponse response = HttpURLClient.sendRequest(georepoUrl, null, null, null, HttpMethod.GET, null, ctx.getInitParameter("OSM_CLIENT_USER"), ctx.getInitParameter("OSM_CLIENT_USER_PASS"), false, false);
                featureTypes = JsonConverter.fromJsonToList(response.getResponseBody(), GeorepoFeatureType.class);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // An empty string marks a layer as not found, and every block below checks for exactly
            // that before appending an entry.
            String osm_hydrants_germany_lu = "";
            String noaa_significant_earthquakes_lu = "";
            String global_active_archive_large_flood_events_dfo_lu = "";
            String viirs_active_fires_24h_lu = "";
            String noaa_historical_tsunami_events_lu = "";
            String noaa_significant_vulcanic_eruptions_lu = "";
            String nasa_modis_lu = "";
            String usgs_earthquakes_30d_lu = "";

            // When featureTypes is null the for-each throws, and the empty catch swallows it, so
            // every timestamp stays empty and this workspace adds nothing. An exception partway
            // through keeps the values found before it.
            try {
                for (GeorepoFeatureType ft : featureTypes) {
                    // Names must match exactly and case-sensitively, including the numeric suffix.
                    // If a name appears twice, the later feature type's value replaces the earlier
                    // one.
                    if (ft.getName().equals("osm_hydrants_germany_gd_131")){
                        osm_hydrants_germany_lu = ft.getLastUpdated();
                    }
                    if (ft.getName().equals("noaa_significant_earthquakes_gd_102"))
                        noaa_significant_earthquakes_lu = ft.getLastUpdated();
                    if (ft.getName().equals("global_active_archive_large_flood_events_dfo_gd_101"))
                        global_active_archive_large_flood_events_dfo_lu = ft.getLastUpdated();
                    if (ft.getName().equals("viirs_active_fires__last_24h_gd_166"))
                        viirs_active_fires_24h_lu = ft.getLastUpdated();
                    if (ft.getName().equals("noaa_historical_tsunami_events_gd_145"))
                        noaa_historical_tsunami_events_lu = ft.getLastUpdated();
                    if (ft.getName().equals("noaa_significant_vulcanic_eruptions_gd_150"))
                        noaa_significant_vulcanic_eruptions_lu = ft.getLastUpdated();
                    if (ft.getName().equals("usgs_earthquakes_past_30_days_gd_178"))
                        usgs_earthquakes_30d_lu = ft.getLastUpdated();
                    nasa_modis_lu = "-";
                }
            } catch (Exception e) {
            }

            // Display texts are chosen for each request from the language parameter. They do not
            // depend on what the server returned.
            String osm_hydrants_germany_desc = "";
            String noaa_significant_earthquakes_desc = "";
            String global_active_archive_large_flood_events_dfo_desc = "";
            String viirs_active_fires_24h_desc = "";
            String noaa_historical_tsunami_events_desc = "";
            String noaa_significant_vulcanic_eruptions_desc = "";
            String nasa_modis_desc = "";
            String usgs_earthquakes_30d_desc = "";

            // The timestamp label is English by default and is changed only in the German branch.
            String updated = "updated";

            // Logged once per workspace in the loop; an absent parameter prints as null.
            System.out.println("Retrieving opendata list in language " + lang);
            // Only the exact value "de" picks German; "DE", "de-DE" or a missing parameter all get
            // English. The null test comes first so that equals is never called on null.
            if (lang != null && lang.equals("de")) {
                osm_hydrants_germany_desc = "OSM Hydranten Deutschland";
                noaa_significant_earthquakes_desc = "NOAA Global Significant Earthquake Database";
                global_active_archive_large_flood_events_dfo_desc = "DFO Global Active Archive of Flood Events";
                viirs_active_fires_24h_desc = "NASA VIIRS Active Fire - Weltweite Abdeckung der letzten 24h";
                noaa_historical_tsunami_events_desc = "NOAA Global Historical Tsunami Events";
                noaa_significant_vulcanic_eruptions_desc = "NOAA Global Significant Volcanic Eruptions Database";
                nasa_modis_desc = "NASA MODIS Active Fire";
                usgs_earthquakes_30d_desc = "USGS Erdbeben - Weltweite Abdeckung der letzten 30 Tage";
                updated = "aktualisiert";
            } else {
                osm_hydrants_germany_desc = "OSM Hydrants Germany";
                noaa_significant_earthquakes_desc = "NOAA Global Significant Earthquake Database";
                global_active_archive_large_flood_events_dfo_desc = "DFO Global Active Archive of Flood Events";
                viirs_active_fires_24h_desc = "NASA VIIRS Active Fire datasets - worldwide coverage, past 24h";
                noaa_historical_tsunami_events_desc = "NOAA Global Historical Tsunami Events";
                noaa_significant_vulcanic_eruptions_desc = "NOAA Global Significant Volcanic Eruptions Database";
                nasa_modis_desc = "NASA MODIS Active Fire datasets";
                usgs_earthquakes_30d_desc = "USGS earthquake data - worldwide coverage, past 30d";
            }

            // Entries are always appended in this fixed order (floods, fires, 30-day earthquakes,
            // tsunamis, significant earthquakes, eruptions, hydrants), whatever order the server
            // returned.
            if (!global_active_archive_large_flood_events_dfo_lu.equals("")) {
                list.append("</br>");
                list.append("<li><a href=\"http://www.dartmouth.edu/~floods/Archives/index.html\" target=\"_blank\">" + global_active_archive_large_flood_events_dfo_desc + "</a>");
                list.append("</br><a href=\"https://data.geohost.example/georepo-server/api/workspaces/ws5111/ows/wfs?request=getcapabilities&service=wfs\" target=\"_blank\"> [service] </a>");
                // In this layout the label comes straight after the service link, with no break
                // between them.
                list.append(updated + ": " + global_active_archive_large_flood_events_dfo_lu);
                list.append("</li>");
            }

            // Unlike the service-link entries, this one puts a break before the timestamp and ends
            // with a source-details link.
            if (!viirs_active_fires_24h_lu.equals("")) {
                list.append("</br>");
                list.append("<li><a href=\"https://www.mapportal.example/?&uuid=ba540b68103d07096897eb5e479595d50cc27b61&layer=viirs_active_fires__last_24h_gd_166&linkId=0&ds=acme%20web%20map%20service%20-%20NASA%20products&lang=de&rp=NASA\" target=\"_blank\">" + viirs_active_fires_24h_desc + "</a>");
                list.append("</br>" + updated + ": " + viirs_active_fires_24h_lu);
                list.append("</br><a href=\"https://earthdata.nasa.gov/earth-observation-data/near-real-time/firms\" target=\"_blank\"> [Source details]</a>");
                list.append("</li>");
            }

            // Uses the same layout as the fire entry: map link, break, timestamp, then the source
            // link.
            if (!usgs_earthquakes_30d_lu.equals("")) {
                list.append("</br>");
                list.append("<li><a href=\"https://www.mapportal.example/?&uuid=463e70d501bfb1f08b8496fb06161e7b21031fc2&layer=usgs_earthquakes_past_30_days_gd_178&linkId=0&ds=acme web map service - USGS products&lang=de&rp=USGS\" target=\"_blank\">" + usgs_earthquakes_30d_desc + "</a>");
                list.append("</br>" + updated + ": " + usgs_earthquakes_30d_lu);
                list.append("</br><a href=\"https://earthquake.usgs.gov/earthquakes/feed/v1.0/csv.php\" target=\"_blank\"> [Source details]</a>");
                list.append("</li>");
            }

            // Each of the next four entries uses the service-link layout; only the title link,
            // description and timestamp differ.
            if (!noaa_historical_tsunami_events_lu.equals("")) {
                list.append("</br>");
                list.append("<li><a href=\"http://www.ngdc.noaa.gov/docucomp/page?xml=NOAA/NESDIS/NGDC/MGG/Hazards/iso/xml/G02151.xml&view=getDataView&header=none\" target=\"_blank\">" + noaa_historical_tsunami_events_desc + "</a>");
                list.append("</br><a href=\"https://data.geohost.example/georepo-server/api/workspaces/ws5111/ows/wfs?request=getcapabilities&service=wfs\" target=\"_blank\"> [service] </a>");
                list.append(updated + ": " + noaa_historical_tsunami_events_lu);
                list.append("</li>");
            }

            if (!noaa_significant_earthquakes_lu.equals("")) {
                list.append("</br>");
                list.append("<li><a href=\"http://www.ngdc.noaa.gov/docucomp/page?xml=NOAA/NESDIS/NGDC/MGG/Hazards/iso/xml/G012153.xml&view=getDataView&header=none\" target=\"_blank\">" + noaa_significant_earthquakes_desc + "</a>");
                list.append("</br><a href=\"https://data.geohost.example/georepo-server/api/workspaces/ws5111/ows/wfs?request=getcapabilities&service=wfs\" target=\"_blank\"> [service] </a>");
                list.append(updated + ": " + noaa_significant_earthquakes_lu);
                list.append("</li>");
            }

            if (!noaa_significant_vulcanic_eruptions_lu.equals("")) {
                list.append("</br>");
                list.append("<li><a href=\"http://www.ngdc.noaa.gov/docucomp/page?xml=NOAA/NESDIS/NGDC/MGG/Hazards/iso/xml/G10147.xml&view=getDataView&header=none\" target=\"_blank\">" + noaa_significant_vulcanic_eruptions_desc + "</a>");
                list.append("</br><a href=\"https://data.geohost.example/georepo-server/api/workspaces/ws5111/ows/wfs?request=getcapabilities&service=wfs\" target=\"_blank\"> [service] </a>");
                list.append(updated + ": " + noaa_significant_vulcanic_eruptions_lu);
                list.append("</li>");
            }

            // Written last, so when hydrants are present for a workspace they close that
            // workspace's part of the list.
            if (!osm_hydrants_germany_lu.equals("")) {
                list.append("</br>");
                list.append("<li><a href=\"http://www.openstreetmap.org\" target=\"_blank\">" + osm_hydrants_germany_desc + "</a>");
                list.append("</br><a href=\"https://data.geohost.example/georepo-server/api/workspaces/ws5111/ows/wfs?request=getcapabilities&service=wfs\" target=\"_blank\"> [service] </a>");
                list.append(updated + ": " + osm_hydrants_germany_lu);
                list.append("</li>");
            }
        }

        // Closed once after the loop over all workspaces. A layer found in two workspaces
        // therefore shows up twice in the one list.
        list.append("</ul>");

        // check req header origin in accepted origin urls

        List<String> allowedOrigins = new ArrayList<>();
        allowedOrigins.add("http://acme.example");
        allowedOrigins.add("https://acme.example");
        allowedOrigins.add("http://www.acme.example");
        allowedOrigins.add("https://www.acme.example");
        allowedOrigins.add("http://localhost");
        allowedOrigins.add("http://localhost:3000");
        allowedOrigins.add("http://localhost:4000");
        allowedOrigins.add("http://localhost:8080");

        // Left null when no allowed Origin arrives, and then the CORS header is left out.
        String allowedOrigin = null;
        // Every header is logged. The origin header (its name in any case) is compared against the allow-list.
        Enumeration<String> e = req.getHeaderNames();
        while (e.hasMoreElements()) {
            String elem = e.nextElement();
            // credentials are not written to the log
            boolean sensitive = elem.equalsIgnoreCase("authorization") || elem.equalsIgnoreCase("cookie");
            System.out.println(elem + ":" + (sensitive ? "***" : req.getHeader(elem)));
            // Each header name is read once in this loop, so for a repeated Origin header only the
            // value that getHeader returns is checked.
            if (elem.equalsIgnoreCase("origin") && allowedOrigins.contains(req.getHeader(elem))) {
                allowedOrigin = req.getHeader(elem);
            }
        }

        // The status is always 200, even if every workspace fetch failed and the list is an empty
        // ul.
        Response.ResponseBuilder rb = Response.ok(list.toString());
        if (allowedOrigin != null) {
            // Returns the exact matching origin rather than a wildcard, so a browser lets only
            // allow-listed pages read the response.
            rb.header("Access-Control-Allow-Origin", allowedOrigin);
        }

        return rb.build();

    }

    /**
     * Builds the layer-create form. Every field is a plain text input posted under the name given
     * here, so those names must match the parameter names of the receiving endpoint.
     */
    private static StringBuffer getLayerCreateForm() {

        String formAction = "/georepo-client/layers/add?";

        StringBuffer s = new StringBuffer();
        s.append("</br><p><b>CREATE new layer</b></p>");
        s.append("<form action='" + formAction + "' method='post'>");
        s.append("<br>Workspace: <input type=\"text\" name=\"workspace\"></input>");
        s.append("<br>New layer name: <input type=\"text\" name=\"layertitle\"></input>");
        s.append("<br>Remote file url: <input type=\"text\" name=\"remotecsvurl\"></input>");
        s.append("<br>CSV delimiter: <input type=\"text\" name=\"csvdelimiter\"></input>");
        s.append("<br>Column types: <input type=\"text\" name=\"columntypes\"></input>");
        s.append("<br>Decimal separator: <input type=\"text\" name=\"decimalsep\"></input>");
        s.append("<br>Thousands separator: <input type=\"text\" name=\"thousandssep\"></input>");
        s.append("<br>Name of longitude column: <input type=\"text\" name=\"lonname\"></input>");
        s.append("<br>Name of latitude column: <input type=\"text\" name=\"latname\"></input>");
        // The hint tells the user to type the word true; the page gives no checkbox or other
        // validation.
        s.append("<br>File is APPROVED? (\"true\"): <input type=\"text\" name=\"approved\"></input>");
        // The optional row filter takes a column name and a value on a single line. The embedded
        // newline displays as ordinary whitespace.
        s.append("<br>(Optional) Keep only rows where column: <input type=\"text\" name=\"keepRowColumnName\"></input>\nequals value: <input type=\"text\" name=\"keepRowColumnValue\">" + "</input>");
        s.append("</br>");
        s.append("[<button>CREATE LAYER</button>]");
        s.append("</form>");

            return s;
    }

    /**
     * Has the same fields as the create form, except that layerId takes the place of layertitle,
     * and it is posted to the update path.
     */
    private static StringBuffer getLayerModifyForm() {

        String formAction = "/georepo-client/layers/{layerid}/update?";

        StringBuffer s = new StringBuffer();
        s.append("</br><p><b>MODIFY layer</b></p>");
        s.append("<form action='" + formAction + "' method='post'>");
        s.append("<br>Workspace: <input type=\"text\" name=\"workspace\"></input>");
        s.append("<br>Layer ID: <input type=\"text\" name=\"layerId\"></input>");
        s.append("<br>Remote file url: <input type=\"text\" name=\"remotecsvurl\"></input>");
        s.append("<br>CSV delimiter: <input type=\"text\" name=\"csvdelimiter\"></input>");
        s.append("<br>Column types: <input type=\"text\" name=\"columntypes\"></input>");
        s.append("<br>Decimal separator: <input type=\"text\" name=\"decimalsep\"></input>");
        s.append("<br>Thousands separator: <input type=\"text\" name=\"thousandssep\"></input>");
        s.append("<br>Name of longitude column: <input type=\"text\" name=\"lonname\"></input>");
        s.append("<br>Name of latitude column: <input type=\"text\" name=\"latname\"></input>");
        s.append("<br>File is APPROVED? (\"true\"): <input type=\"text\" name=\"approved\"></input>");
        s.append("<br>(Optional) Keep only rows where column: <input type=\"text\" name=\"keepRowColumnName\"></input>\nequals value: <input type=\"text\" name=\"keepRowColumnValue\">" + "</input>");
        s.append("</br>");
        s.append("[<button>CREATE LAYER</button>]");
        s.append("</form>");

        return s;
    }

    /**
     * Builds the smallest form, with only a new workspace name and the user name to link to it.
     */
    private static StringBuffer getWorkspaceCreateForm() {

        String formAction = "/georepo-client/workspace/create?";

        StringBuffer s = new StringBuffer();
        s.append("</br><p><b>Create new WORKSPACE</b></p>");
        s.append("<form action='" + formAction + "' method='post'>");
        s.append("<br>New workspace: <input type=\"text\" name=\"workspace\"></input>");
        s.append("<br>Workspace user name: <input type=\"text\" name=\"user\">" + "</input>");
        s.append("</br>");
        s.append("[<button>CREATE WORKSPACE</button>]");
        s.append("</form>");

        return s;
    }

    /**
     * Collects the workspace name, service metadata and an enabled flag. All of them are free
     * text, so values such as the enabled flag reach the server exactly as typed.
     */
    private static StringBuffer getWorkspaceModifyForm() {

        String formAction = "/georepo-client/workspace/modify?";

        StringBuffer s = new StringBuffer();
        s.append("</br><p><b>Modify WORKSPACE</b></p>");
        s.append("<form action='" + formAction + "' method='post'>");
        s.append("<br>Workspace: <input type=\"text\" name=\"workspace\"></input>");
        // The placeholder only shows WMS as a hint; an empty field is submitted as an empty value,
        // not as WMS.
        s.append("<br>Service type (e.g. WMS/WFS/WPS): <input type=\"text\" name=\"service\" placeholder=\"WMS\"></input>");
        s.append("<br>Title: <input type=\"text\" name=\"title\"></input>");
        s.append("<br>Description: <input type=\"text\" name=\"description\"></input>");
        s.append("<br>Maintainer: <input type=\"text\" name=\"maintainer\"></input>");
        s.append("<br>Fees: <input type=\"text\" name=\"fees\"></input>");
        s.append("<br>AccessConstraints: <input type=\"text\" name=\"accessConstraints\"></input>");
        s.append("<br>OnlineResource: <input type=\"text\" name=\"onlineResource\"></input>");
        s.append("<br>Enabled: <input type=\"text\" name=\"enabled\">" + "</input>");
        s.append("</br>");
        s.append("[<button>MODIFY WORKSPACE</button>]");
        s.append("</form>");

        return s;
    }

    /**
     * Posts workspace, user and a free-text permission value to the permission-add path.
     */
    private static StringBuffer getAddWorkspacePermissionForm() {

        String formAction = "/georepo-client/workspace/permission/add?";

        StringBuffer s = new StringBuffer();
        s.append("</br><p><b>ADD workspace permission</b></p>");
        s.append("<form action='" + formAction + "' method='post'>");
        s.append("<br>Workspace: <input type=\"text\" name=\"workspace\"></input>");
        s.append("<br>User name: <input type=\"text\" name=\"user\"></input>");
        s.append("<br>Permission: <input type=\"text\" name=\"permission\">" + "</input>");
        s.append("</br>");
        s.append("[<button>ADD PERMISSION</button>]");
        s.append("</form>");

        return s;
    }

    /**
     * Submits only workspace and user, with no permission field, to the permission-remove path.
     */
    private static StringBuffer getRemoveWorkspacePermissionForm() {

        String formAction = "/georepo-client/workspace/permission/remove?";

        StringBuffer s = new StringBuffer();
        s.append("</br><p><b>REMOVE workspace permission</b></p>");
        s.append("<form action='" + formAction + "' method='post'>");
        s.append("<br>Workspace: <input type=\"text\" name=\"workspace\"></input>");
        s.append("<br>User name: <input type=\"text\" name=\"user\">" + "</input>");
        s.append("</br>");
        s.append("[<button>REMOVE PERMISSION</button>]");
        s.append("</form>");

        return s;
    }

}
