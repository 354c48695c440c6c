/*
 * Serves the /workspaces REST resource: a GET returns the caller's accessible workspaces as a
 * name-to-permission map, and a POST creates a new GeoServer workspace for the caller. Every
 * creation runs through createNewWorkspace, which picks an unused random name, creates the
 * workspace with its settings and WFS and WMS services, and returns it with no permission set.
 * createNewDataWorkspace and createDiffWorkspace wrap that step, then record the workspace in the
 * repository and grant the creator initial admin permission. After creating the data workspace,
 * the POST handler can give a configured read-only user read access and ask WorkspaceService for a
 * diff workspace.
 */
package de.telderel.georepo.server.api.workspaces;

import de.telderel.commons.dto.User;
import de.telderel.geocore.ws.repository.UserRepository;
import de.telderel.georepo.server.appconfig.AppKey;
import de.telderel.georepo.server.appconfig.AppSettingsService;
import de.telderel.georepo.server.geoserver.Contact;
import de.telderel.georepo.server.geoserver.GeoserverLayer;
import de.telderel.georepo.server.geoserver.GeoserverWorkspace;
import de.telderel.georepo.server.repository.WorkspaceRepository;
import de.telderel.georepo.server.tools.AdminTools;
import de.telderel.georepo.server.tools.WorkspacePermissions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

@Provider
@Path("/workspaces")
@Tag(name = "Workspaces")
public class WorkspacesController {

    /**
     * Per-instance settings service, used only to check whether the caller owns the app named by
     * the request's app key.
     */
    AppSettingsService settingsService = new AppSettingsService();
    public WorkspacesController() {

    }

    /**
     * Gets the workspaces the user has access to, mapped to the user's permission on each.
     *
     * @return    A serialized map
     */
    @GET
    @Path("")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Retrieve workspaces")
    public static Response getWorkspaces(
            @Context SecurityContext sec, //for injecting the security context
            @Context ServletContext ctx //for injecting the servlet context
    ) {
        // Any exception from the user lookup, the workspace query or the map building ends as a
        // bare 500 after its stack trace is printed.
        try {
            String username = sec.getUserPrincipal().getName();
            int userId = UserRepository.getUserId(username);
            List<Workspace> workspaces = WorkspaceRepository.getWorkspaces(userId, false);
            // Keys are workspace names and values this user's permission on each; Collectors.toMap
            // throws on a repeated name or a null permission, and the catch below turns that into
            // a 500.
            Map<String, String> ws = workspaces.stream().collect(Collectors.toMap(Workspace::getName, Workspace::getPermission));
            return Response.ok().entity(ws).build();
        } catch (Exception e) {
            e.printStackTrace();
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Allocates a new workspace in geoserver (namespace, wfs and wms service) and links it internally to the user.
     * With publicAccess, an app owner grants read permission to the default read-only user.
     * With managed, a diff workspace is created for the new workspace as well.
     *
     * @return    A Workspace
     */
    @POST
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Creates a new workspace")
    public Response createWorkspace(
        @Context SecurityContext sec, //for injecting the security context
        @Context ServletContext ctx, //for injecting the servlet context
        @Context HttpServletRequest request,
        @QueryParam("managed") Boolean createDiffWorkspace,
        @QueryParam("publicAccess") Boolean allowReadOnlyAccessToSystemUser)
    {
        // The user lookup sits outside the try, so only the creation steps below are mapped to 403
        // or 500 responses.
        String username = sec.getUserPrincipal().getName();
        User user = UserRepository.getUser(username).get();
        Workspace dataWorkspace = null;
        try {

            // The data workspace is created, recorded and given admin permission first, so the
            // optional steps below can refer to its name.
            dataWorkspace = createNewDataWorkspace(ctx, user);
            AppKey appkeyFromHeader = AppSettingsService.getAppKeyFromHeader(request);
            // Read access is granted only when the request carries an app key, the caller owns
            // that app, and publicAccess is true; an absent query parameter arrives as null and
            // counts as false.
            if(appkeyFromHeader != null && settingsService.isAppOwner(appkeyFromHeader.getAppKey(), user) && allowReadOnlyAccessToSystemUser == Boolean.TRUE){
                // The read-only user's name comes from a servlet init parameter; if no such user
                // is found, the grant is skipped and creation still succeeds.
                Optional<User> optUser = UserRepository.getUser(ctx.getInitParameter("georepo_app_default_readonly_user"));
                if (optUser.isPresent()) {
                    User readonlyUser = optUser.get();
                    WorkspaceRepository.changeWorkspacePermission(readonlyUser.getId(), dataWorkspace.getName(), WorkspacePermissions.readPermission);
                }

            }
            // The same null-as-false rule holds for managed, so without it only the data workspace
            // is created.
            if (createDiffWorkspace == Boolean.TRUE){
                WorkspaceService.createOrGetDiffWorkspace(ctx, dataWorkspace, user);
            }

        } catch (ForbiddenException e) {
            // The handler treats ForbiddenException as the caller not being allowed another
            // workspace and answers 403 with a short message.
            System.out.println("User " + username + " has no permission to create an additional workspace.");
            return Response.status(Response.Status.FORBIDDEN).entity("User has no permission to create additional workspace.").build();
        } catch (IOException | SQLException e) {
            System.out.println("An issue occured while creating workspace.");
            e.printStackTrace();
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        // The 201 body is the data workspace, whose permission field still holds the value set by
        // createNewWorkspace.
        return Response.status(Response.Status.CREATED).entity(dataWorkspace).build();
    }

    /**
     * Creates a workspace with the can-create check, records it as a data workspace for the user
     * and grants the user initial admin permission; the returned object keeps noPermission in its
     * permission field.
     */
    public static Workspace createNewDataWorkspace(ServletContext ctx, User user) throws IOException, SQLException {
        Workspace dataWorkspace = createNewWorkspace(ctx, user, false);
        WorkspaceRepository.addDataWorkspaceEntry(user, dataWorkspace);
        WorkspaceService.setInitialWorkspaceAdminPermission(user, dataWorkspace);
        return dataWorkspace;

    }

    /**
     * Same sequence for a diff workspace, which skips the can-create check and is recorded linked
     * to the given data workspace.
     */
    public static Workspace createDiffWorkspace(ServletContext ctx, User user, Workspace dataWorkspace) throws IOException, SQLException {
        Workspace diffWorkspace = createNewWorkspace(ctx, user, true);
        WorkspaceRepository.addDiffWorkspaceEntry(user, dataWorkspace, diffWorkspace);
        WorkspaceService.setInitialWorkspaceAdminPermission(user, diffWorkspace);
        //the returned diff workspace carries admin permission for its creator
        diffWorkspace.setPermission(WorkspacePermissions.adminPermission);
        return diffWorkspace;

    }


    /**
     * Synchronized on the class, so two concurrent requests cannot both pass the existence check
     * with the same random name before either creates it. A user without an id raises
     * IllegalArgumentException before anything is created on GeoServer.
     */
    public static synchronized Workspace createNewWorkspace(ServletContext ctx, User user, boolean isDiffWorkspace) throws IOException, SQLException {
        if(user.getId() == null){
            throw new IllegalArgumentException("Could not create a workspace for user " + user.getName() + ". Unknown user " + user.getName() + ".");
        }
        // Only data workspaces go through AdminTools.checkCanCreateWorkspace; diff workspaces are
        // created without it.
        if(isDiffWorkspace == false){
            //check if workspace is allowed to be created
            AdminTools.checkCanCreateWorkspace(user);
        }

        //Find a workspace name not yet used in geoserver
        String newWorkspace = getNewWorkspaceName();
        GeoserverLayer layer = new GeoserverLayer(ctx);

        // Each pass fetches the current workspace list from GeoServer again and draws a fresh name
        // until one is not taken.
        while (layer.workspaceExists(layer.getWorkspacesXML(), newWorkspace)) {
            newWorkspace = getNewWorkspaceName();
        }
        //Create workspace
        GeoserverWorkspace ws = new GeoserverWorkspace(newWorkspace, layer.getGeoserverRestUrl(), layer.getHeaders(), layer.getGeoserverUser(), layer.getGeoserverPass());
        // The connection details come from the same GeoserverLayer used for the name check; the
        // workspace must exist before its settings and services are added.
        ws.createWorkspace();
        // The contact block is fixed and identical for every workspace created here.
        Contact georepoContact = new Contact();
        georepoContact.setAddress("Example Street 1");
        georepoContact.setAddressCity("Exampletown");
        georepoContact.setAddressCountry("Germany");
        georepoContact.setAddressPostalCode("00000");
        georepoContact.setAddressType("Postal");
        georepoContact.setAddressElectronicMailAddress("info@mapservice.example");
        georepoContact.setContactEmail("info@mapservice.example");
        georepoContact.setContactOrganization("Example Systems");
        georepoContact.setContactPosition("Service provider");
        georepoContact.setContactVoice("+49 000 0000000");
        // Joins the external URL and API base path init parameters with "/workspaces", so the
        // workspace's proxy base points at this API's /workspaces path.
        String proxyBaseUrl = ctx.getInitParameter("GEOREPO_URL_EXT") + ctx.getInitParameter("GEOREPO_API_BASE_PATH") + "/workspaces";
        ws.modifyWorkspaceSettings("UTF-8", proxyBaseUrl, georepoContact, "https://mapservice.example", true);
        // One WFS and one WMS service are created per workspace, after its settings are written.
        ws.createWFSService();
        ws.createWMSService();
        // The caller gets a new Workspace holding only the name and noPermission; callers set any
        // other permission themselves.
        Workspace workspace = new Workspace();
        workspace.setName(newWorkspace);
        workspace.setPermission(WorkspacePermissions.noPermission);
        return workspace;
    }

    public static String getNewWorkspaceName() {
        // Math.random is in [0,1), so the rounded number runs from 0 to 10000; for example 0.12345
        // gives 1234.5, rounded to 1235, and the name "ws1235".
        long workspaceNumber = Math.round(Math.random() * 10000);
        return "ws" + workspaceNumber;
    }

}
