/*
 * Exposes feature PDF downloads over HTTP GET, with a plain endpoint and an /advanced endpoint
 * that adds blank note space after named boxes. Both endpoints delegate to PdfDownloaderService
 * and return the generated file as the response body. A NotFoundException maps to 404, and every
 * other exception maps to 400.
 */
package de.telderel.georepo.server.api.downloads;

import de.telderel.georepo.server.repository.WorkspaceRepository;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
@Path("/workspaces/{workspace}/layers/{layername}/features/{gfid}/download")
@Tag(name = "PDF Download")
public class RecordDownloadController {

  /**
   * PdfDownloaderService keeps no state, so one instance per controller serves all requests.
   */
  PdfDownloaderService pdfDownloaderService = new PdfDownloaderService();
  
  @GET
  @Path("/")
  @Produces("application/pdf")
  @Operation(summary = "Download feature pdf")
  public Response downloadFeaturePdf(@PathParam("workspace") String dataWorkspace,
          @PathParam("layername") String dataLayerName, @PathParam("gfid") int gfid,
          @QueryParam("appkey") String appkey,
          @Context ServletContext ctx) {

    try {
      
      // Passing null for the space list means no box gets extra space; unlike /advanced, this
      // endpoint does not check for a diff workspace.
      RecordDownloadGenerator pdfGenerator =  pdfDownloaderService.createFeaturePdf(ctx, appkey, dataWorkspace, dataLayerName, gfid, null);
      
      String pdfPath = pdfGenerator.getPdfPath();
      // The response streams the file at the path the generator produced during createFeaturePdf.
      return Response.ok(new File(pdfPath)).type("application/pdf").build();

    } catch (NotFoundException e) {
      e.printStackTrace();
      return Response.status(Response.Status.NOT_FOUND).build();
    } catch (Exception e) {
      e.printStackTrace();
      // Any other failure, such as an SQL error or a missing template, is reported as a client
      // error.
      return Response.status(Response.Status.BAD_REQUEST).build();
    }

  }
  
  /**
   * Download feature with extra space. The box names in comma separated string
   * spaceListString are used for the extra space that is given after them.
   * 
   * @param ctx
   * @param dataWorkspace
   * @param dataLayerName
   * @param gfid
   * @param appkey
   * @param spaceListString
   * @return
   */
  @GET
  @Path("/advanced")
  @Produces("application/pdf")
  @Consumes("application/json")
  @Operation(summary = "Download feature pdf with extra space.")
  public Response downloadFeaturePdfWithSpace(@Context ServletContext ctx,
          @PathParam("workspace") String dataWorkspace,
          @PathParam("layername") String dataLayerName, @PathParam("gfid") int gfid,
          @QueryParam("appkey") String appkey,
          @QueryParam("noteBoxList") String spaceListString) {

    try {
      
      boolean isDiffWorkspace = WorkspaceRepository.isDiffWorkspace(dataWorkspace);
      if (isDiffWorkspace) {
        // This ForbiddenException is caught by the general handler below, so the client receives
        // 400, not 403.
        throw new ForbiddenException("The given workspace is a diff workspace.");
      }
      
      List<String> spaceList = null;
      
      // An absent or empty parameter leaves the list null, and a value like "Notes, Sources"
      // splits on commas into "Notes" and " Sources"; the service trims each entry before
      // matching.
      if(spaceListString!=null && !spaceListString.isEmpty()) {
        spaceList = Arrays.asList(spaceListString.split(","));
      }
      

      
      RecordDownloadGenerator pdfGenerator =  pdfDownloaderService.createFeaturePdf(ctx, appkey, dataWorkspace, dataLayerName, gfid, spaceList);
      
      String pdfPath = pdfGenerator.getPdfPath();
      return Response.ok(new File(pdfPath)).type("application/pdf").build();

    } catch (NotFoundException e) {
      e.printStackTrace();
      return Response.status(Response.Status.NOT_FOUND).build();
    } catch (Exception e) {
      e.printStackTrace();
      return Response.status(Response.Status.BAD_REQUEST).build();
    }

  }
  
  
}
