/*
 * JAX-RS endpoints for the layers of one workspace: listing them, creating layers from a GeoCSV
 * file or as empty tables, replacing a layer's content and describing its columns. Listing
 * combines two sources: layer names come from GeoServer's REST interface, and titles and geometry
 * types come from DatasetRepository. Creation and replacement hand off to GeorepoTools, passing
 * the GeoServer data directory from the servlet context's init parameters and a fixed SRID of
 * 4326. importFile is a plain Java entry point that derives the file type from the extension and
 * calls createLayer. Depending on the method, errors are either thrown to the container or mapped
 * to status codes in catch blocks.
 */
package de.telderel.georepo.server.api;

import de.telderel.commons.json.JsonConverter;
import de.telderel.georepo.server.GeorepoConstants;
import de.telderel.georepo.server.GeorepoDatasource;
import de.telderel.georepo.server.GeorepoTools;
import de.telderel.georepo.server.dto.FeatureType;
import de.telderel.georepo.server.dto.GeoserverFeatureType;
import de.telderel.georepo.server.geoserver.GeoserverLayer;
import de.telderel.georepo.server.geoserver.GeoserverWorkspace;
import de.telderel.georepo.server.layer.ColumnProperties;
import de.telderel.georepo.server.layer.GeometryType;
import de.telderel.georepo.server.repository.DatasetRepository;
import de.telderel.georepo.server.repository.ParentDatasetRepository;
import de.telderel.georepo.server.tools.QueryCheck;
import de.telderel.georepo.server.tools.TableTools;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang3.EnumUtils;

@Provider
@Path("/workspaces/{workspace}/layers")
@Tag(name = "Layers")
public class LayerController {
	
    /**
     * Get the layers of a workspace with their titles from the Georepo database.
     * @param dataWorkspace
     * @return
     */
    @GET
    @Path("/")
    @Produces({"application/json"})
    @Operation(summary = "Retrieve workspace layers")
    public static Response getWorkspaceLayers(@Context SecurityContext sec,
    								@Context ServletContext ctx,
                                    @PathParam("workspace") String dataWorkspace) {
    	// GeoserverLayer is built only to supply the REST URL, headers and credentials for the
    	// GeoserverWorkspace client.
    	try {
			
    		/**
    		 * Iterate of the layers in the GeoServer and retrieve the dynamic layer titles from the Georepo database.
    		 */
    		GeoserverLayer layer = new GeoserverLayer(ctx);
    		GeoserverWorkspace gworkspace = new GeoserverWorkspace(layer.getGeoserverRestUrl(),
    				layer.getHeaders(),	layer.getGeoserverUser(), layer.getGeoserverPass());
    		// Only the names of GeoServer's feature types are kept; they are the keys passed to
    		// getLayerTitles, which supplies titles and geometry types.
    		List<GeoserverFeatureType> layers = gworkspace.getWorkspaceFeatureTypes(dataWorkspace, false);
    		List<String> layerNames = layers.stream()
    									.map(GeoserverFeatureType::getName)
    									.collect(Collectors.toList());

    		/**
    		 * Replace the generated layer titles by the dynamic titles from the database.
    		 */
    		List<FeatureType> layersWithTitleAndGeometryType = DatasetRepository.getLayerTitles(dataWorkspace, layerNames);
    		
    		return Response.ok().entity(JsonConverter.toJson(layersWithTitleAndGeometryType)).build();
    		
    	} catch (Exception | InternalError e) {
    		// Any Exception or InternalError is printed and reported as a bare 500 with no
    		// message; other Errors still propagate.
    		e.printStackTrace();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
    }
    
    


    /**
     * Text-plain POST on the layers path; because createEmptyLayer shares this path, JAX-RS
     * chooses between the two by the request Content-Type.
     */
    @POST
    @Path("")
    @Consumes({MediaType.TEXT_PLAIN})
    public static String createLayer(@Context ServletContext ctx, @PathParam("workspace") String workspace, @QueryParam("srid") int srid, @QueryParam("delimiter") String delimiter, @QueryParam("filename") String fileName, @QueryParam("layername") String readableLayerName, @QueryParam("filetype") String fileType, @QueryParam("columnheaders") String optColumnHeaders, @QueryParam("columntypes") String optColumnTypes) throws Exception {
        System.out.println("Column types to use: " + optColumnTypes);
        // Column types are split on commas with surrounding whitespace dropped, so "int , text"
        // becomes ["int", "text"]; null stays null.
        String[] columnTypes = (optColumnTypes == null ? null : optColumnTypes.split("\\s*,\\s*"));

        // Only "geocsv" is supported; any other value, including the empty string from importFile,
        // ends in IllegalArgumentException.
        if (fileType.equals("geocsv")) {
            return GeorepoTools.importGeoCSV(ctx, ctx.getInitParameter(GeorepoConstants.geoserverDataDir), srid, delimiter, fileName, readableLayerName, workspace, columnTypes);
        } else { // ERROR
            throw new IllegalArgumentException("Parameter filetype must specify a supported filetype.");
        }
    }

    /**
     * Form-encoded POST that creates a layer with no rows; layertitle and columntypes are
     * required, and geometrytype must name a GeometryType constant.
     */
    @POST
    @Path("")
    @Operation(summary = "Create a new empty layer", description = "Creates a new empty layer of the specified type.")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    public static Response createEmptyLayer(@Context ServletContext ctx,
                                            @PathParam("workspace") String workspace,
                                            @FormParam("layertitle") String layerTitle,
                                            @FormParam("geometrytype") String geometryType,
                                            @FormParam("columnheaders") String columnHeaders,
                                            @FormParam("columntypes") String columnTypes) throws Exception {
        if (workspace == null) {
            throw new IOException("Workspace not defined.");
        }

        if (layerTitle == null) {
            throw new IllegalArgumentException("Missing or wrong parameter layertitle.");
        }

        if (columnTypes == null) {
            throw new IllegalArgumentException("Missing or wrong parameter columntypes.");
        }

        // Fixed to 4326, the WGS84 code, so every empty layer is created in that reference system.
        int srid = 4326; // TODO Nicht nur fest WGS84 erlauben?

        System.out.println("Column types to use: " + columnTypes);

        // isValidEnum matches the exact constant name and returns false for null, so "point" or a
        // missing geometrytype is rejected before any table is made.
        if (!EnumUtils.isValidEnum(GeometryType.class, geometryType)) {
            throw new IllegalArgumentException("Invalid layer type. Must be one of POINT, LINESTRING or POLYGON.");
        }

        String[] columnTyps = (columnTypes == null ? null : columnTypes.split("\\s*,\\s*"));
        // Headers and types are split the same way, so "a, b" gives ["a","b"]; headers stay null
        // when the form omits them.
        String[] columnHeadrs = (columnHeaders == null ? null : columnHeaders.split("\\s*,\\s*"));
        // valueOf cannot fail here because the name already passed the isValidEnum check above.
        GeorepoTools.importEmptyLayer(ctx, srid, layerTitle, workspace, columnHeadrs, columnTyps, GeometryType.valueOf(geometryType));

        return Response.status(Response.Status.CREATED).build();
    }

    /**
     * Replaces the data of an existing layer from a GeoCSV file; the numeric layer id is parsed
     * from the layer name instead of being looked up.
     */
    @POST
    @Path("/{layername}/update")
    @Operation(summary = "Update an existing layer")
    public static Response updateLayerContent(@Context ServletContext ctx,
                                              @PathParam("workspace") String workspace,
                                              @PathParam("layername") String layerName,
                                              @QueryParam("delimiter") String delimiter,
                                              @QueryParam("filename") String fileName,
                                              @QueryParam("filetype") String fileType,
                                              @QueryParam("columntypes") String optColumnTypes
                                             ) throws Exception {
        int srid = 4326; // TODO Nicht nur fest WGS84 erlauben?

        Integer layerId = null;
        try {
            // The id is the text after the last underscore, so "prefix_42" gives 42. With no
            // underscore the whole name is parsed, and a null or non-numeric name becomes
            // IllegalArgumentException.
            layerId = Integer.valueOf(layerName.substring(layerName.lastIndexOf("_") + 1));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid layer name " + layerName + " given. Must be in format " +
                                               GeorepoDatasource.georepoDatasourcePrefix + "xxxx.");
        }
        
        // Comparing on the literal lets a null filetype fall through to the exception below
        // instead of failing with a NullPointerException.
        if ("geocsv".equals(fileType)) {
            return GeorepoTools.replaceGeoCSVLayer(ctx, ctx.getInitParameter(GeorepoConstants.geoserverDataDir), srid,
                                                   delimiter, fileName, workspace, optColumnTypes, layerId);
        }
        
        throw new IllegalArgumentException("Parameter filetype is not a supported filetype: "+fileType);
    }

    @DELETE
    @Path("/{layername}")
    @Operation(summary = "Remove a layer from the workspace.")
    public static Response removeLayer(@PathParam("workspace") String workspace, @PathParam("layername") String layername) {

        return Response.status(Response.Status.NOT_IMPLEMENTED).build();
    }

    /**
     * Helper that is not an endpoint: it derives the file type from the text after the last dot,
     * so "data.csv" gives "csv", and always uses a semicolon delimiter and SRID 4326.
     */
    public static void importFile(ServletContext ctx, String workspace, String fileName, String layerName, String optColumnTypes) throws Exception {
        int srid = 4326; // TODO Nicht nur fest WGS84 erlauben?
        String csvDelimiter = ";"; // NOTE Hart kodiert
        String fileType = "";

        // Without a dot, lastIndexOf returns -1, so the whole name becomes the extension; the
        // match is case-sensitive, so "DATA.CSV" is not treated as csv.
        String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);

        System.out.println("importing: " + fileName);
        System.out.println("fileextension: " + fileExt);

        // csv anhand der Dateiendung erkennen
        if (fileExt.equals("csv")) fileType = "geocsv";

        // Passes no column headers; any extension other than "csv" leaves fileType empty, which
        // createLayer rejects.
        createLayer(ctx, workspace, srid, csvDelimiter, fileName, layerName, fileType, null, optColumnTypes);
    }
    
    /**
     * Describes a layer's columns: it resolves workspace and layer name to an id, derives the data
     * table name, and reads that table's column types from the public schema.
     */
    @GET
    @Path("/{layername}/featuretype")
    @Produces({"application/json"})
    @Operation(summary = "Get layer feature type")
    public static Response getLayerFeatureType(@Context SecurityContext sec,
    	    								   @Context ServletContext ctx,
    	                                       @PathParam("workspace") String dataWorkspace,
    	                                       @PathParam("layername") String layername) {
    	try {
			
    		int layerId = DatasetRepository.getLayerId(dataWorkspace, layername);
    		
    		String dataTableName = TableTools.getDataTableName(layerId);
    		// The derived table name is checked before it reaches the column query.
    		QueryCheck.checkTableName(dataTableName);
    		List<ColumnProperties> columnsAndTypes = ParentDatasetRepository.getColumnFeatureTypes(dataTableName, "public");
    		
    		return Response.ok().entity(columnsAndTypes).build();
    		
		}  catch (NotFoundException e) {
			e.printStackTrace();
			return Response.status(Response.Status.NOT_FOUND).build();
		} catch (ForbiddenException e) {
			e.printStackTrace();
			return Response.status(Response.Status.FORBIDDEN).build();
		} catch (InternalError | RuntimeException e) {
			e.printStackTrace();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    	}
    }
    

}
