package de.telderel.georepo.server.api;

import de.telderel.commons.ws.http.HTTPProxy;
import de.telderel.commons.ws.http.HttpMethod;
import de.telderel.georepo.server.http.GeoserverHTTPProxy;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

/**
 * The Class OWSController.
 */
@Provider
@Path("/workspaces/{workspace}")
@Tag(name="OGC Web Services", description= "Communicate with WFS and WMS services on a workspace. "
		+ "Standard OGC or respectively GeoServer syntax applies.")
public class OWSController {
	
	/**
	 * Pipe ows GET.
	 *
	 * @param workspace the workspace
	 * @param ctx the ctx
	 * @param uriinfo the uriinfo
	 * @param httpHeaders the http headers
	 * @param httpServletRequest the http servlet request
	 * @param body the body
	 * @return the response
	 * @throws Exception the exception
	 */
	@GET
	@Path("/ows")
	@Operation(summary = "")
	public static Response pipeOwsGET(@PathParam("workspace") String workspace, @Context ServletContext ctx, 
			@Context UriInfo uriinfo, @Context HttpHeaders httpHeaders, @Context HttpServletRequest httpServletRequest, byte[] body) throws Exception {
		String owsType = "ows";
		return pipeRequest(workspace, owsType, ctx, uriinfo, httpHeaders, httpServletRequest, body);		
	}
	
	/**
	 * Pipe ows PUT.
	 *
	 * @param workspace the workspace
	 * @param ctx the ctx
	 * @param uriinfo the uriinfo
	 * @param httpHeaders the http headers
	 * @param httpServletRequest the http servlet request
	 * @param body the body
	 * @return the response
	 * @throws Exception the exception
	 */
	@PUT
	@Path("/ows")
	@Operation(summary = "")
	public static Response pipeOwsPUT(@PathParam("workspace") String workspace, @Context ServletContext ctx, 
			@Context UriInfo uriinfo, @Context HttpHeaders httpHeaders, @Context HttpServletRequest httpServletRequest, byte[] body) throws Exception {
		String owsType = "ows";
		return pipeRequest(workspace, owsType, ctx, uriinfo, httpHeaders, httpServletRequest, body);		
	}
	
	/**
	 * Pipe ows POST.
	 *
	 * @param workspace the workspace
	 * @param ctx the ctx
	 * @param uriinfo the uriinfo
	 * @param httpHeaders the http headers
	 * @param httpServletRequest the http servlet request
	 * @param body the body
	 * @return the response
	 * @throws Exception the exception
	 */
	@POST
	@Path("/ows")
	@Operation(summary = "")
	public static Response pipeOwsPOST(@PathParam("workspace") String workspace, @Context ServletContext ctx, 
			@Context UriInfo uriinfo, @Context HttpHeaders httpHeaders, @Context HttpServletRequest httpServletRequest, byte[] body) throws Exception {
		String owsType = "ows";
		return pipeRequest(workspace, owsType, ctx, uriinfo, httpHeaders, httpServletRequest, body);		
	}
	
	/**
	 * Pipe ows DELETE.
	 *
	 * @param workspace the workspace
	 * @param ctx the ctx
	 * @param uriinfo the uriinfo
	 * @param httpHeaders the http headers
	 * @param httpServletRequest the http servlet request
	 * @param body the body
	 * @return the response
	 * @throws Exception the exception
	 */
	@DELETE
	@Path("/ows")
	@Operation(summary = "")
	public static Response pipeOwsDELETE(@PathParam("workspace") String workspace, @Context ServletContext ctx, 
			@Context UriInfo uriinfo, @Context HttpHeaders httpHeaders, @Context HttpServletRequest httpServletRequest, byte[] body) throws Exception {
		String owsType = "ows";
		return pipeRequest(workspace, owsType, ctx, uriinfo, httpHeaders, httpServletRequest, body);		
	}
	
	/**
	 * Pipe WMS GET.
	 *
	 * @param workspace the workspace
	 * @param ctx the ctx
	 * @param uriinfo the uriinfo
	 * @param httpHeaders the http headers
	 * @param httpServletRequest the http servlet request
	 * @param body the body
	 * @return the response
	 * @throws Exception the exception
	 */
	@GET
	@Path("/wms")
	@Operation(summary = "")
	public static Response pipeWMSGET(@PathParam("workspace") String workspace, @Context ServletContext ctx, 
			@Context UriInfo uriinfo, @Context HttpHeaders httpHeaders, @Context HttpServletRequest httpServletRequest, byte[] body) throws Exception {
		String owsType = "wms";
		return pipeRequest(workspace, owsType, ctx, uriinfo, httpHeaders, httpServletRequest, body);		
	}
	
	/**
	 * Pipe WMS PUT.
	 *
	 * @param workspace the workspace
	 * @param ctx the ctx
	 * @param uriinfo the uriinfo
	 * @param httpHeaders the http headers
	 * @param httpServletRequest the http servlet request
	 * @param body the body
	 * @return the response
	 * @throws Exception the exception
	 */
	@PUT
	@Path("/wms")
	@Operation(summary = "")
	public static Response pipeWMSPUT(@PathParam("workspace") String workspace, @Context ServletContext ctx, 
			@Context UriInfo uriinfo, @Context HttpHeaders httpHeaders, @Context HttpServletRequest httpServletRequest, byte[] body) throws Exception {
		String owsType = "wms";
		return pipeRequest(workspace, owsType, ctx, uriinfo, httpHeaders, httpServletRequest, body);		
	}
	
	/**
	 * Pipe WMS POST.
	 *
	 * @param workspace the workspace
	 * @param ctx the ctx
	 * @param uriinfo the uriinfo
	 * @param httpHeaders the http headers
	 * @param httpServletRequest the http servlet request
	 * @param body the body
	 * @return the response
	 * @throws Exception the exception
	 */
	@POST
	@Path("/wms")
	@Operation(summary = "")
	public static Response pipeWMSPOST(@PathParam("workspace") String workspace, @Context ServletContext ctx, 
			@Context UriInfo uriinfo, @Context HttpHeaders httpHeaders, @Context HttpServletRequest httpServletRequest, byte[] body) throws Exception {
		String owsType = "wms";
		return pipeRequest(workspace, owsType, ctx, uriinfo, httpHeaders, httpServletRequest, body);		
	}
	
	/**
	 * Pipe WMS DELETE.
	 *
	 * @param workspace the workspace
	 * @param ctx the ctx
	 * @param uriinfo the uriinfo
	 * @param httpHeaders the http headers
	 * @param httpServletRequest the http servlet request
	 * @param body the body
	 * @return the response
	 * @throws Exception the exception
	 */
	@DELETE
	@Path("/wms")
	@Operation(summary = "")
	public static Response pipeWMSDELETE(@PathParam("workspace") String workspace, @Context ServletContext ctx, 
			@Context UriInfo uriinfo, @Context HttpHeaders httpHeaders, @Context HttpServletRequest httpServletRequest, byte[] body) throws Exception {
		String owsType = "wms";
		return pipeRequest(workspace, owsType, ctx, uriinfo, httpHeaders, httpServletRequest, body);		
	}
	
	/**
	 * Pipe WFS GET.
	 *
	 * @param workspace the workspace
	 * @param ctx the ctx
	 * @param uriinfo the uriinfo
	 * @param httpHeaders the http headers
	 * @param httpServletRequest the http servlet request
	 * @param body the body
	 * @return the response
	 * @throws Exception the exception
	 */
	@GET
	@Path("/wfs")
	@Operation(summary = "")
	public static Response pipeWFSGET(@PathParam("workspace") String workspace, @Context ServletContext ctx, 
			@Context UriInfo uriinfo, @Context HttpHeaders httpHeaders, @Context HttpServletRequest httpServletRequest, byte[] body) throws Exception {
		String owsType = "wfs";
		return pipeRequest(workspace, owsType, ctx, uriinfo, httpHeaders, httpServletRequest, body);		
	}
	
	/**
	 * Pipe WFS PUT.
	 *
	 * @param workspace the workspace
	 * @param ctx the ctx
	 * @param uriinfo the uriinfo
	 * @param httpHeaders the http headers
	 * @param httpServletRequest the http servlet request
	 * @param body the body
	 * @return the response
	 * @throws Exception the exception
	 */
	@PUT
	@Path("/wfs")
	@Operation(summary = "")
	public static Response pipeWFSPUT(@PathParam("workspace") String workspace, @Context ServletContext ctx, 
			@Context UriInfo uriinfo, @Context HttpHeaders httpHeaders, @Context HttpServletRequest httpServletRequest, byte[] body) throws Exception {
		String owsType = "wfs";
		return pipeRequest(workspace, owsType, ctx, uriinfo, httpHeaders, httpServletRequest, body);		
	}
	
	/**
	 * Pipe WFS POST.
	 *
	 * @param workspace the workspace
	 * @param ctx the ctx
	 * @param uriinfo the uriinfo
	 * @param httpHeaders the http headers
	 * @param httpServletRequest the http servlet request
	 * @param body the body
	 * @return the response
	 * @throws Exception the exception
	 */
	@POST
	@Path("/wfs")
	@Operation(summary = "")
	public static Response pipeWFSPOST(@PathParam("workspace") String workspace, @Context ServletContext ctx, 
			@Context UriInfo uriinfo, @Context HttpHeaders httpHeaders, @Context HttpServletRequest httpServletRequest, byte[] body) throws Exception {
		String owsType = "wfs";
		return pipeRequest(workspace, owsType, ctx, uriinfo, httpHeaders, httpServletRequest, body);		
	}
	
	/**
	 * Pipe WFS DELETE.
	 *
	 * @param workspace the workspace
	 * @param ctx the ctx
	 * @param uriinfo the uriinfo
	 * @param httpHeaders the http headers
	 * @param httpServletRequest the http servlet request
	 * @param body the body
	 * @return the response
	 * @throws Exception the exception
	 */
	@DELETE
	@Path("/wfs")
	@Operation(summary = "")
	public static Response pipeWFSDELETE(@PathParam("workspace") String workspace, @Context ServletContext ctx, 
			@Context UriInfo uriinfo, @Context HttpHeaders httpHeaders, @Context HttpServletRequest httpServletRequest, byte[] body) throws Exception {
		String owsType = "wfs";
		return pipeRequest(workspace, owsType, ctx, uriinfo, httpHeaders, httpServletRequest, body);		
	}
	
	/**
	 * Pipe WCS GET.
	 *
	 * @param workspace the workspace
	 * @param ctx the ctx
	 * @param uriinfo the uriinfo
	 * @param httpHeaders the http headers
	 * @param httpServletRequest the http servlet request
	 * @param body the body
	 * @return the response
	 * @throws Exception the exception
	 */
	@GET
	@Path("/wcs")
	public static Response pipeWCSGET(@PathParam("workspace") String workspace, @Context ServletContext ctx, 
			@Context UriInfo uriinfo, @Context HttpHeaders httpHeaders, @Context HttpServletRequest httpServletRequest, byte[] body) throws Exception {
		String owsType = "wcs";
		return pipeRequest(workspace, owsType, ctx, uriinfo, httpHeaders, httpServletRequest, body);		
	}
	
	/**
	 * Pipe WCS PUT.
	 *
	 * @param workspace the workspace
	 * @param ctx the ctx
	 * @param uriinfo the uriinfo
	 * @param httpHeaders the http headers
	 * @param httpServletRequest the http servlet request
	 * @param body the body
	 * @return the response
	 * @throws Exception the exception
	 */
	@PUT
	@Path("/wcs")
	public static Response pipeWCSPUT(@PathParam("workspace") String workspace, @Context ServletContext ctx, 
			@Context UriInfo uriinfo, @Context HttpHeaders httpHeaders, @Context HttpServletRequest httpServletRequest, byte[] body) throws Exception {
		String owsType = "wcs";
		return pipeRequest(workspace, owsType, ctx, uriinfo, httpHeaders, httpServletRequest, body);		
	}
	
	/**
	 * Pipe WCS POST.
	 *
	 * @param workspace the workspace
	 * @param ctx the ctx
	 * @param uriinfo the uriinfo
	 * @param httpHeaders the http headers
	 * @param httpServletRequest the http servlet request
	 * @param body the body
	 * @return the response
	 * @throws Exception the exception
	 */
	@POST
	@Path("/wcs")
	public static Response pipeWCSPOST(@PathParam("workspace") String workspace, @Context ServletContext ctx, 
			@Context UriInfo uriinfo, @Context HttpHeaders httpHeaders, @Context HttpServletRequest httpServletRequest, byte[] body) throws Exception {
		String owsType = "wcs";
		return pipeRequest(workspace, owsType, ctx, uriinfo, httpHeaders, httpServletRequest, body);		
	}
	
	/**
	 * Pipe WCS DELETE.
	 *
	 * @param workspace the workspace
	 * @param ctx the ctx
	 * @param uriinfo the uriinfo
	 * @param httpHeaders the http headers
	 * @param httpServletRequest the http servlet request
	 * @param body the body
	 * @return the response
	 * @throws Exception the exception
	 */
	@DELETE
	@Path("/wcs")
	public static Response pipeWCSDELETE(@PathParam("workspace") String workspace, @Context ServletContext ctx, 
			@Context UriInfo uriinfo, @Context HttpHeaders httpHeaders, @Context HttpServletRequest httpServletRequest, byte[] body) throws Exception {
		String owsType = "wcs";
		return pipeRequest(workspace, owsType, ctx, uriinfo, httpHeaders, httpServletRequest, body);		
	}
	
	
	/**
	 * Pipe request.
	 *
	 * @param workspace the workspace
	 * @param owsType the ows type
	 * @param ctx the ctx
	 * @param uriinfo the uriinfo
	 * @param httpHeaders the http headers
	 * @param httpServletRequest the http servlet request
	 * @param body the body
	 * @return the response
	 * @throws Exception the exception
	 */
	public static Response pipeRequest(String workspace, String owsType, ServletContext ctx,
			UriInfo uriinfo, HttpHeaders httpHeaders,
			HttpServletRequest httpServletRequest, byte[] body) throws Exception {
		
		// the workspace stays one path segment below geoserverUrl
		if (workspace.equals(".") || workspace.equals("..")) {
			throw new NotFoundException();
		}
		String wsUrl = ctx.getInitParameter("geoserverUrl") + "/" +  URLEncoder.encode(workspace, StandardCharsets.UTF_8) + "/" + owsType + "?";
		
		Response response = GeoserverHTTPProxy.pipe(wsUrl, uriinfo, httpHeaders, body, HttpMethod.getHttpMethod(httpServletRequest.getMethod()));
		
		HTTPProxy.removeHeader(response.getStringHeaders(), "Transfer-Encoding");
		
		return response;
		
	}
	
	
}
