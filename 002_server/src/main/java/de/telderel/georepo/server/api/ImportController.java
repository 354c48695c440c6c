/*
 * JAX-RS endpoints under a workspace path that turn CSV data into data layers and list a
 * workspace's feature types. The uploaded and remote CSV imports follow one pattern: check the
 * required parameters, get a local File through ImportTools, pass that file and the parsing
 * options to ImportTools.importFile, and answer 201. The structure import skips file handling and
 * delegates to LayerController.createEmptyLayer with a point geometry. The feature type listing
 * reads the metadata database over a JNDI connection and returns JSON. All methods are static and
 * keep no state between calls.
 */
package de.telderel.georepo.server.api;

import de.telderel.commons.dto.GeorepoFeatureType;
import de.telderel.commons.jdbc.JDBCConnectionJNDI;
import de.telderel.commons.json.JsonConverter;
import de.telderel.georepo.server.tools.ImportTools;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

@Provider
@Path("/workspaces/{workspace}")
@Tag(name = "Imports")
public class ImportController {

    /**
     * Takes the raw request body as the file stream. layertitle, columntypes and csvdelimiter are
     * required; the separators, coordinate column names and keep-row filter may be null and are
     * passed on unchanged.
     */
    @POST
    @Path("/import")
    @Operation(summary = "Upload and import a CSV file as a data layer")
    @Consumes({"image/png", "image/jpg", "image/jpeg", "image/gif", "text/csv"})
    public static Response importFile(@Context SecurityContext sec, @Context ServletContext ctx,
                                      @PathParam("workspace") String workspace,
                                      @QueryParam("layertitle") String layerTitle,
                                      @QueryParam("columntypes") String columnTypes,
                                      @QueryParam("csvdelimiter") String usedCSVDelimiter,
                                      @QueryParam("decimalsep") String decimalSep,
                                      @QueryParam("thousandssep") String thousandsSep,
                                      @QueryParam("lonname") String optLongitudeName,
                                      @QueryParam("latname") String optLatitudeName,
                                      @QueryParam("approved") String approvedString,
                                      @QueryParam("keepRowColumnName") String keepRowColumnName,
                                      @QueryParam("keepRowColumnValue") String keepRowColumnValue,
                                      @QueryParam("filename") String filename,
                                      InputStream fileInputStream) throws Exception {
        // These checks run before anything is written, so a request missing a required parameter
        // fails with IllegalArgumentException before uploadFile is called.
        if (workspace == null) {
            throw new IllegalArgumentException("Workspace not defined.");
        }

        if (layerTitle == null) {
            throw new IllegalArgumentException("Missing or wrong parameter layertitle.");
        }

        if (columnTypes == null) {
            throw new IllegalArgumentException("Missing or wrong parameter columntypes.");
        }

        if (usedCSVDelimiter == null) {
            throw new IllegalArgumentException("Missing or wrong parameter csvdelimiter.");
        }

        // parseBoolean yields true only for "true" in any letter case, so a missing or misspelled
        // value such as "yes" counts as false.
        boolean approved = Boolean.parseBoolean(approvedString);

        // The stream is stored first because importFile works on a File rather than on a stream;
        // the filename query parameter is passed along to uploadFile.
        File csvFile = ImportTools.uploadFile(ctx, workspace, fileInputStream, filename);

        ImportTools.importFile(
                ctx,
                layerTitle,
                columnTypes,
                workspace,
                csvFile,
                usedCSVDelimiter,
                decimalSep,
                thousandsSep,
                optLongitudeName,
                optLatitudeName,
                approved,
                keepRowColumnName,
                keepRowColumnValue);

        // 201 with no body is returned once importFile has returned without throwing.
        return Response.status(Response.Status.CREATED).build();
    }

    /**
     * Form variant of empty layer creation that always requests POINT geometry; columnheaders may
     * be null and is split later by LayerController.
     */
    @POST
    @Path("/import/structure")
    @Operation(summary = "Import a data structure as an empty data layer")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Deprecated
    public static Response importEmptyLayer(@Context ServletContext ctx,
                                            @PathParam("workspace") String workspace,
                                            @FormParam("layertitle") String layerTitle,
                                            @FormParam("columnheaders") String columnHeaders,
                                            @FormParam("columntypes") String columnTypes) throws Exception {

        // A missing workspace raises IOException here, while missing title or column types raise
        // IllegalArgumentException.
        if (workspace == null) {
            throw new IOException("Workspace not defined.");
        }

        if (layerTitle == null) {
            throw new IllegalArgumentException("Missing or wrong parameter layertitle.");
        }

        if (columnTypes == null) {
            throw new IllegalArgumentException("Missing or wrong parameter columntypes.");
        }

        // LayerController checks workspace, title and column types again, then validates the
        // geometry name against GeometryType and splits the comma lists.
        LayerController.createEmptyLayer(ctx, workspace, layerTitle, "POINT", columnHeaders, columnTypes);

        return Response.status(Response.Status.CREATED).build();
    }

    /**
     * Same flow as importFile, except that the CSV is fetched from remotecsvurl instead of the
     * request body and every option arrives as a form field.
     */
    @POST
    @Path("/import/remote")
    @Operation(summary = "Import a CSV file from a remote resource as a data layer")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    public static Response importRemoteFile(@Context SecurityContext sec, @Context ServletContext ctx,
                                            @PathParam("workspace") String workspace,
                                            @FormParam("layertitle") String layerTitle,
                                            @FormParam("columntypes") String columnTypes,
                                            @FormParam("csvdelimiter") String usedCSVDelimiter,
                                            @FormParam("remotecsvurl") String remoteCSVUrl,
                                            @FormParam("decimalsep") String decimalSep,
                                            @FormParam("thousandssep") String thousandsSep,
                                            @FormParam("lonname") String optLongitudeName,
                                            @FormParam("latname") String optLatitudeName,
                                            @FormParam("approved") String approvedString,
                                            @FormParam("keepRowColumnName") String keepRowColumnName,
                                            @FormParam("keepRowColumnValue") String keepRowColumnValue) throws Exception {

        if (workspace == null) {
            throw new IOException("Workspace not defined.");
        }

        if (layerTitle == null) {
            throw new IllegalArgumentException("Missing or wrong parameter layertitle.");
        }

        if (columnTypes == null) {
            throw new IllegalArgumentException("Missing or wrong parameter columntypes.");
        }

        if (usedCSVDelimiter == null) {
            throw new IllegalArgumentException("Missing or wrong parameter csvdelimiter.");
        }

        // remotecsvurl is the one extra required field compared with the upload endpoint.
        if (remoteCSVUrl == null) {
            throw new IllegalArgumentException("Missing or wrong parameter remotecsvurl.");
        }

        boolean approved = Boolean.parseBoolean(approvedString);

        // The approved flag goes both to getRemoteCSVFile here and to importFile below.
        File csvFile = ImportTools.getRemoteCSVFile(ctx, workspace, remoteCSVUrl, approved);

        ImportTools.importFile(
                ctx,
                layerTitle,
                columnTypes,
                workspace,
                csvFile,
                usedCSVDelimiter,
                decimalSep,
                thousandsSep,
                optLongitudeName,
                optLatitudeName,
                approved,
                keepRowColumnName,
                keepRowColumnValue);

        return Response.status(Response.Status.CREATED).build();
    }

    /**
     * Lists the feature types of one workspace as JSON objects with a name and a last update
     * value, sorted by feature type name in the query.
     */
    @GET
    @Path("/featuretypes")
    @Produces("application/json")
    @Operation(summary = "Deprecated. Use WFS DescribeFeature operation instead.")
    @Deprecated
    public static Response getFeatureTypes(@Context SecurityContext sec,
                                           @Context ServletContext ctx,
                                           @PathParam("workspace") String workspace) throws Exception {

        List<GeorepoFeatureType> featureTypes = new ArrayList<>();

        JDBCConnectionJNDI jdbcMeta = null;
        ResultSet rs = null;
        try {
            // Opens the metadata datasource by its JNDI name; the workspace is bound as a
            // statement parameter, not concatenated into the SQL.
            jdbcMeta = new JDBCConnectionJNDI("jdbc/georepoMetaResource");
            PreparedStatement ps = jdbcMeta.prepareStatement("SELECT featuretype, lastupdated FROM datasets WHERE workspace = ? ORDER BY featuretype;");
            ps.setString(1, workspace);
            rs = ps.executeQuery();
            // Each row becomes one GeorepoFeatureType; when no rows match, the list stays empty
            // and is still returned with 200.
            while (rs.next()) {
                GeorepoFeatureType featureType = new GeorepoFeatureType();
                featureType.setName(rs.getString("featuretype"));
                featureType.setLastUpdated(rs.getString("lastupdated"));
                featureTypes.add(featureType);
            }
        } finally {
            // closeAll sits in finally so it runs whether the query succeeds or throws; the null
            // check covers a failure inside the constructor.
            if (jdbcMeta != null) jdbcMeta.closeAll();
        }
        // JSON conversion happens after closing, since it uses only the strings already read from
        // the rows.
        return Response.ok().entity(JsonConverter.toJson(featureTypes)).build();

    }
}
