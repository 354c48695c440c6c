package de.telderel.georepo.client.osm;

import de.telderel.commons.BBoxTools;
import de.telderel.commons.dto.BBox;

import javax.servlet.ServletContext;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

/**
 * this class contains operations, which retrieve data from OSM via the overpass api and imports or updates GeoRepo
 * layers on demand.
 *
 */

@Provider
@Path("")
public class GeorepoOSMOverpassAPI 
{
	// useful for importing into OSM workspace
	private static String GEOREPO_OSM_WORKSPACE = "ws5111"; 
	
	/**
	 * Imports new layer with given layerTitle, osmtype and optAreaName or bbox into given GEOREPO_OSM_WORKSPACE.
	 *  
	 * @param layerTitle
	 * @param osmType must be emergency=fire_hydrant for now
	 * @param areaName can be used instead of bbox and points to area, which are available in OSM, e.g. Leipzig.
	 *        It is only used if no bbox is given.
	 * @param bboxString optional bbox in format y1,x1,y2,x2. This is optional, if areaName is given.
	 */
	@POST
	@Path("/osm/layers/add")
	public static Response importOSMLayer(
			@Context SecurityContext sec,
			@Context ServletContext ctx,
			@QueryParam("layertitle") String layerTitle,
			@QueryParam("osmtype") String osmType,
			@QueryParam("areaname") String areaName,
			@QueryParam("bbox") String bboxString) throws Exception{
		
		final String workspace = GEOREPO_OSM_WORKSPACE;
		if(osmType == null)	throw new IllegalArgumentException("Missing or wrong parameter osmtype.");
		String optColumnTypes = "text,text,double precision,double precision,text,text,text,text,text,text,text,text,text";
		if(layerTitle == null)	throw new IllegalArgumentException("Missing or wrong parameter layertitle.");
		if(osmType.equals("emergency=fire_hydrant")){
			BBox bbox = null;
			if(bboxString != null)bbox = BBoxTools.toBBox(bboxString, ",",  BBoxTools.AxisOrder.Y_X);
			return OverpassOSM.createOSMLayer(sec, ctx, layerTitle, optColumnTypes, workspace, areaName, bbox, osmType);
		}else{
			throw new IllegalArgumentException("OSM type " + osmType + " is not yet supported.");
		}
	}
	
	/**
	 * Note: this method currently calls a synchronous implementation, which is not ideal when
	 * updating a large bbox.
	 * 
	 * Updates already existing layer with given layerId. It can be determined by given osmType and 
	 * optareaname or bbox.
	 * @param layerIdString
	 * @param osmType currently supported "emergency=fire_hydrant"
	 * @param areaName only used if no bbox is given
	 * @param bboxString
	 * @param optExistingOverpassFileName Setting this parameter will cause the method to use the existing file(!) for the update.
	 * 			The file will be deleted after successful update. If the parameter is null or empty, a new
	 * 			download from the overpass api is done.
	 */
	@POST
	@Path("/osm/layers/{layerId}/update")
	public static Response updateOSMLayer(
			@Context SecurityContext sec,
			@Context ServletContext ctx,
			@PathParam("layerId") String layerIdString,
			@QueryParam("osmtype") String osmType,
			@QueryParam("areaname") String areaName,
			@QueryParam("bbox") String bboxString,
			@FormParam("overpassFileName") String optExistingOverpassFileName) throws Exception{
		
		final String workspace = GEOREPO_OSM_WORKSPACE;
		if(osmType == null)	throw new IllegalArgumentException("Missing or wrong parameter osmtype.");
		String optColumnTypes = "text,text,double precision,double precision,text,text,text,text,text,text,text,text,text";
		if(osmType.equals("emergency=fire_hydrant")){
			int layerId;
			try{
				layerId = Integer.valueOf(layerIdString);
			}catch(Exception e){
				throw new IllegalArgumentException("Missing or wrong parameter layerId. Must be numeric.");
			}
			BBox bbox = null;
			if(bboxString != null)	bbox = BBoxTools.toBBox(bboxString, ",",  BBoxTools.AxisOrder.Y_X);
			if (optExistingOverpassFileName != null && optExistingOverpassFileName.equals("")) optExistingOverpassFileName = null; 
			return OverpassOSM.updateOSMLayer(ctx, workspace, areaName, osmType, layerId, optColumnTypes, bbox, optExistingOverpassFileName);
		}else{
			throw new IllegalArgumentException("OSM type " + osmType + " is not yet supported.");
		}
	}
	

}
