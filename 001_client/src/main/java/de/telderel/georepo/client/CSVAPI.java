/*
 * Exposes JAX-RS POST endpoints that forward workspace administration and CSV layer imports to a
 * georepo server whose base URL comes from the servlet init parameter GEOREPO_URL. The workspace
 * endpoints build a georepo API URL from form values and send it with the workspace-creator
 * credentials held in init parameters. They relay the upstream status code and body unchanged. The
 * layer endpoints check and default their form parameters, then hand off to ImportTools, which
 * downloads or locates the CSV, rewrites it and registers it with georepo. All methods are static,
 * and the only state they share is the default workspace constant.
 */
package de.telderel.georepo.client;

import de.telderel.commons.http.URLResponse;
import de.telderel.commons.json.JsonConverter;
import de.telderel.commons.ws.http.HttpMethod;
import de.telderel.commons.ws.http.HttpURLClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

@Provider
@Path("")
public class CSVAPI {
	
	/**
	 * Default workspace, used by importCSVLayer when no workspace form value arrives and always
	 * used by importCSVLayerEasy.
	 */
	private static String GEOREPO_OPENDATA_WORKSPACE = "ws5111";
    
    /**
     * Creates a workspace by POSTing to the workspaces collection with no query parameters and no
     * body. The creator account and password come from init parameters, and whatever status and
     * body georepo returns become this response.
     */
    @POST
    @Path("/workspace/create")
	public static Response createWorkspace(@Context ServletContext ctx) throws Exception{
    	String georepoUrl = ctx.getInitParameter("GEOREPO_URL")+"/georepo-server/api/workspaces";
    	URLResponse response = ImportTools.callGeorepo(georepoUrl,
	    			null,
	    			ctx.getInitParameter("georepoWorkspaceCreator"),
	    			ctx.getInitParameter("georepoWorkspaceCreatorPass"),
	    			HttpMethod.POST);
    	return Response.status(response.getStatusCode()).entity(response.getResponseBody()).build();
    }
    
    /**
     * Updates the settings of one service in a workspace via PUT. The service name is lowercased
     * for both the URL and the JSON key, so service "WMS" yields .../services/wms/settings with
     * body {"wms":{...}}. A missing service form value makes toLowerCase throw before any request
     * is sent.
     */
    @POST
    @Path("/workspace/modify")
	public static Response modifyWorkspace(
			@Context ServletContext ctx,
			@FormParam(value="workspace") String workspace,
			@FormParam(value="service") String service,
			@FormParam(value="title") String title,
			@FormParam(value="description") String description,
			@FormParam(value="maintainer") String maintainer,
			@FormParam(value="fees") String fees,
			@FormParam(value="accessConstraints") String accessConstraints,
			@FormParam(value="onlineResource") String onlineResource,
			@FormParam(value="enabled") String active
			) throws Exception{
    	String georepoUrl = ctx.getInitParameter("GEOREPO_URL")+"/georepo-server/api/workspaces/"+workspace+"/services/"+service.toLowerCase()+"/settings";
    	
    	// The description is stored under the key "abstrct" and the enabled flag under "enabled";
    	// the other form values keep their own names as keys.
    	Map<String, String> settings = new HashMap<>();
    	settings.put("title", title);
    	settings.put("abstrct", description);
    	settings.put("maintainer", maintainer);
    	settings.put("fees", fees);
    	settings.put("accessConstraints", accessConstraints);
    	settings.put("onlineResource", onlineResource);
    	settings.put("enabled", active);
    	URLResponse response = callGeorepoJson(georepoUrl,
	    			JsonConverter.toJson(Map.of(service.toLowerCase(), settings)),
	    			ctx.getInitParameter("georepoWorkspaceCreator"),
	    			ctx.getInitParameter("georepoWorkspaceCreatorPass"),
	    			HttpMethod.PUT);
    	return Response.status(response.getStatusCode()).entity(response.getResponseBody()).build();
    }
    
    /**
     * Grants a permission by putting the permission name into the URL path and the user into a
     * JSON body {"name": user}, then relays the upstream response unchanged.
     */
    @POST
    @Path("/workspace/permission/add")
	public static Response addWorkspacePermission(
			@Context ServletContext ctx,
			@FormParam(value="workspace") String workspace,
			@FormParam(value="user") String user,
			@FormParam(value="permission") String permission) throws Exception{
    	String georepoUrl = ctx.getInitParameter("GEOREPO_URL")+"/georepo-server/api/workspaces/"+workspace+"/permissions/"+permission;
    	URLResponse response = callGeorepoJson(georepoUrl,
	    			JsonConverter.toJson(Collections.singletonMap("name", user)),
	    			ctx.getInitParameter("georepoWorkspaceCreator"),
	    			ctx.getInitParameter("georepoWorkspaceCreatorPass"),
	    			HttpMethod.PUT);
    	return Response.status(response.getStatusCode()).entity(response.getResponseBody()).build();
    }
    
    /**
     * Sends the same PUT as addWorkspacePermission, but with the fixed permission segment "none"
     * in place of a caller-chosen permission.
     */
    @POST
    @Path("/workspace/permission/remove")
	public static Response removeWorkspacePermission(
			@Context ServletContext ctx,
			@FormParam(value="workspace") String workspace,
			@FormParam(value="user") String user) throws Exception{
    	String georepoUrl = ctx.getInitParameter("GEOREPO_URL")+"/georepo-server/api/workspaces/"+workspace+"/permissions/none";
    	URLResponse response = callGeorepoJson(georepoUrl,
	    			JsonConverter.toJson(Collections.singletonMap("name", user)),
	    			ctx.getInitParameter("georepoWorkspaceCreator"),
	    			ctx.getInitParameter("georepoWorkspaceCreatorPass"),
	    			HttpMethod.PUT);
    	return Response.status(response.getStatusCode()).entity(response.getResponseBody()).build();
    }
    
    /**
     * Imports a remote CSV as a new layer. Layer title, column types, delimiter and remote URL are
     * required, and a null value for any of them throws IllegalArgumentException; a missing
     * workspace falls back to the default.
     */
    @POST
    @Path("/layers/add")
	public static Response importCSVLayer(
    		@Context ServletContext ctx,
    		@FormParam(value="workspace") String workspace,
    		@FormParam(value="layertitle") String layerTitle,
    		@FormParam(value="columntypes") String columnTypes,
    		@FormParam(value="csvdelimiter") String usedCSVDelimiter,	
    		@FormParam(value="remotecsvurl") String remoteCSVUrl,
    		@FormParam(value="decimalsep") String decimalSep,
    		@FormParam(value="thousandssep") String thousandsSep,
			@FormParam(value="lonname") String optLongitudeName,
			@FormParam(value="latname") String optLatitudeName,
			@FormParam(value="approved") String approvedString,
			@FormParam(value="keepRowColumnName") String keepRowColumnName,
			@FormParam(value="keepRowColumnValue") String keepRowColumnValue
    		) throws Exception{
    	if(workspace == null){
    		workspace = GEOREPO_OPENDATA_WORKSPACE;
    	}
    	if(layerTitle == null){
    		throw new IllegalArgumentException("Missing or wrong parameter layertitle.");
    	}
    	if(columnTypes == null){
    		throw new IllegalArgumentException("Missing or wrong parameter columntypes.");
    	}
    	if(usedCSVDelimiter == null){
    		throw new IllegalArgumentException("Missing or wrong parameter csvdelimiter.");
    	}
    	if(remoteCSVUrl == null){
    		throw new IllegalArgumentException("Missing or wrong parameter remotecsvurl.");
    	}
    	// parseBoolean yields true only for "true" in any letter case, so null or any other text
    	// means not approved.
    	boolean approved = Boolean.parseBoolean(approvedString);
    	return ImportTools.createCSVLayer(ctx, layerTitle, columnTypes, workspace, remoteCSVUrl, usedCSVDelimiter, decimalSep, thousandsSep, optLongitudeName, optLatitudeName, approved, keepRowColumnName, keepRowColumnValue);
    }
    
    /**
     * A simplified import that always targets the default workspace. Unlike importCSVLayer, it
     * lets column types and layer title be omitted; a null column type string is passed on, and
     * ImportTools then skips all per-column handling.
     */
    @POST
    @Path("/layers/add/easy")
	public static Response importCSVLayerEasy(
    		@Context ServletContext ctx,
    		@FormParam(value="layertitle") String layerTitle,
    		@FormParam(value="columntypes") String columnTypes,
    		@FormParam(value="csvdelimiter") String usedCSVDelimiter,	
    		@FormParam(value="remotecsvurl") String remoteCSVUrl,
    		@FormParam(value="decimalsep") String decimalSep,
    		@FormParam(value="thousandssep") String thousandsSep,
			@FormParam(value="lonname") String optLongitudeName,
			@FormParam(value="latname") String optLatitudeName,
			@FormParam(value="approved") String approvedString,
			@FormParam(value="keepRowColumnName") String keepRowColumnName,
			@FormParam(value="keepRowColumnValue") String keepRowColumnValue
    		) throws Exception{
    	if(usedCSVDelimiter == null){
    		throw new IllegalArgumentException("Missing or wrong parameter csvdelimiter.");
    	}
    	if(remoteCSVUrl == null){
    		throw new IllegalArgumentException("Missing or wrong parameter remotecsvurl.");
    	}
    	boolean approved = false;
    	try {
    		if(approvedString != null){
				approved = Boolean.parseBoolean(approvedString);
			}
		} catch (Exception e) {}
    	try {
    		if(layerTitle == null){
    			layerTitle =  remoteCSVUrl.substring(remoteCSVUrl.lastIndexOf("/") + 1);
    		}
		} catch (Exception e) {
			layerTitle = "My Test Layer";
		}
    	
    	return ImportTools.createCSVLayer(ctx, layerTitle, columnTypes, GEOREPO_OPENDATA_WORKSPACE, remoteCSVUrl, usedCSVDelimiter, decimalSep, thousandsSep, optLongitudeName, optLatitudeName, approved, keepRowColumnName, keepRowColumnValue);
    }
    
	/**
	 * Re-imports CSV data into an existing layer. The layer id comes from the path, or from the
	 * form when the path still holds the literal template text "{layerid}". Either a remote URL or
	 * the name of a file already in the workspace upload folder must be given, and workspace and
	 * column types are required.
	 */
	@POST
	@Path("/layers/{layerId}/update")
	public static Response updateCSVLayer(
			@Context SecurityContext sec,
			@Context ServletContext ctx, 
			@PathParam(value="layerId") String layerIdString,
			@FormParam(value="layerId") String formLayerId,
			@FormParam(value="workspace") String workspace,				
			@FormParam(value="columntypes") String columnTypes,
			@FormParam(value="csvdelimiter") String usedCSVDelimiter,	
			@FormParam(value="remotecsvurl") String remoteCSVUrl,
			@FormParam(value="localcsvname") String localCSVName,
			@FormParam(value="decimalsep") String decimalSep,
			@FormParam(value="thousandssep") String thousandsSep,
			@FormParam(value="lonname") String optLongitudeName,
			@FormParam(value="latname") String optLatitudeName,
			@FormParam(value="approved") String approvedString,
			@FormParam(value="keepRowColumnName") String keepRowColumnName,
			@FormParam(value="keepRowColumnValue") String keepRowColumnValue
			) throws Exception {
    	
		
    	int layerId;
		// Integer.valueOf throws on null or non-numeric text such as "12a", and any such failure
		// is reported as IllegalArgumentException.
		try{
			layerId = Integer.valueOf("{layerid}".equals(layerIdString) ? formLayerId : layerIdString);
		}catch(Exception e){
    		throw new IllegalArgumentException("Missing or wrong parameter layerId. Must be numeric.");
		}
		if(columnTypes == null){
    		throw new IllegalArgumentException("Missing or wrong parameter columntypes.");
		}
		if(usedCSVDelimiter == null){
			throw new IllegalArgumentException("Missing or wrong parameter csvdelimiter.");
		}
		if(remoteCSVUrl == null && localCSVName == null){
			throw new IllegalArgumentException("Missing or wrong parameter remotecsvurl.");
		}
		if(workspace == null){
			throw new IllegalArgumentException("Missing or wrong parameter workspace.");
		}
		
		boolean approved = Boolean.parseBoolean(approvedString);
		System.out.println("File url is approved? : "+approvedString);
		
		System.out.println("local csv name: "+localCSVName);
		
		return ImportTools.updateCSVLayer(ctx,workspace, layerId, columnTypes, remoteCSVUrl, localCSVName, usedCSVDelimiter, decimalSep, thousandsSep, optLongitudeName, optLatitudeName, approved, keepRowColumnName, keepRowColumnValue);
	}

	/**
	 * JSON counterpart of ImportTools.callGeorepo: sends the string as the request body with
	 * content type application/json and no query parameters, using the given user and password.
	 */
	private static URLResponse callGeorepoJson(String url, String json, String user, String pass, HttpMethod method) throws Exception {
		return HttpURLClient.sendRequest(url, null, null, json, method, "application/json", user, pass, false, false);
	}
}
