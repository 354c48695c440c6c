/*
 * JAX-RS resource under /workspaces/{workspace} whose static endpoints register a user on a
 * workspace with its secret, read and update GeoServer WMS/WFS service settings, read and change
 * per-user workspace permissions, and look up the diff workspace paired with a data workspace.
 * Registration is delegated to WorkspaceService and ends with a notification to the workspace
 * admins. Permission changes pass through setWorkspacePermission, which checks admin rights, then
 * through the private setWorkspacePermissions, which validates the permission and user before
 * writing through WorkspaceRepository. The registration, permission-update and diff-lookup
 * endpoints turn exceptions into 400, 403 or 500 responses; the settings endpoints and the
 * permission read let exceptions propagate to the JAX-RS runtime.
 */
package de.telderel.georepo.server.api.workspaces;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.telderel.commons.dto.User;
import de.telderel.geocore.ws.repository.UserRepository;
import de.telderel.georepo.server.appconfig.AppKey;
import de.telderel.georepo.server.appconfig.AppSettingsService;
import de.telderel.georepo.server.dto.WorkspacePermission;
import de.telderel.georepo.server.geoserver.GeoserverLayer;
import de.telderel.georepo.server.geoserver.GeoserverWorkspace;
import de.telderel.georepo.server.geoserver.ServiceSettings;
import de.telderel.georepo.server.geoserver.WfsServiceSettings;
import de.telderel.georepo.server.geoserver.WmsServiceSettings;
import de.telderel.georepo.server.notification.Notifier;
import de.telderel.georepo.server.providers.WorkspaceRegistrationDetails;
import de.telderel.georepo.server.repository.DifftableRepository;
import de.telderel.georepo.server.repository.WorkspaceRepository;
import de.telderel.georepo.server.tools.WorkspacePermissions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Optional;

import javax.naming.OperationNotSupportedException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

@Provider
@Path("/workspaces/{workspace}")
@Tag(name = "Workspaces")
public class WorkspaceController {

    /**
     * Answers 200 with an empty body for every request that reaches it; neither the workspace nor
     * the body is examined.
     */
    @Deprecated
    @GET
    @Path("")
    @Operation(summary = "Checks workspace read permission")
    public static Response checkWorkspacePermission(@Context SecurityContext sec, @PathParam("workspace") String workspace, InputStream body) {

        return Response.ok().build();

    }

    /**
     * Registration is idempotent: a user who already holds read, write or admin permission gets
     * 200 at once, without the body being read and without any notification being sent.
     */
    @POST
    @Path("/register")
    @Operation(summary = "Register for an existing workspace with read permissions. A valid workspace secret is required.")
    public static Response registerUserWorkspace(@PathParam("workspace") String workspace, @Context SecurityContext sec,
                                                 @Context ServletContext ctx, @Context HttpServletRequest request, InputStream body) {

        try {

            // A missing user makes Optional.get throw NoSuchElementException, and a missing
            // principal gives a NullPointerException; both are RuntimeExceptions and end as 500
            // below.
            Optional<User> userOptional = UserRepository.getUser(sec.getUserPrincipal().getName());
            User user = userOptional.get();
            ObjectMapper mapper = new ObjectMapper();

            if (WorkspaceService.isRegisteredOnWorkspace(user, workspace)) return Response.ok().build();

            // A body that Jackson cannot map onto WorkspaceRegistrationDetails throws an
            // IOException, which becomes 400.
            WorkspaceRegistrationDetails workspaceRegistrationDetails = mapper.readValue(body, WorkspaceRegistrationDetails.class);

            // The workspace from the path overrides any workspace named in the body, so the secret
            // is always checked against the workspace in the URL.
            workspaceRegistrationDetails.setWorkspace(workspace);
            // Throws ForbiddenException on a wrong secret; the permission rows are written here,
            // before any notification is attempted.
            WorkspaceService.addWorkspaceUser(user, workspaceRegistrationDetails);

            AppKey appkeyFromHeader = AppSettingsService.getAppKeyFromHeader(request);
            // Requests without an app key still register; the notifier then receives a null alias.
            String appAlias = appkeyFromHeader == null ? null : appkeyFromHeader.getAlias();

            // Runs after the permission write, so an exception while notifying yields 500 even
            // though the user has already been registered.
            Notifier notifier = Notifier.getInstance(ctx, appkeyFromHeader);
            notifier.notifyWorkspaceAdminsAboutRegistration(workspace, appAlias, user.getEmail());

        } catch (IllegalArgumentException | IOException e) {
            e.printStackTrace();
            return Response.status(Response.Status.BAD_REQUEST).build();
        } catch (javax.ws.rs.ForbiddenException e) {
            // This catch must stay ahead of the RuntimeException catch, because ForbiddenException
            // is itself a RuntimeException and would otherwise be reported as 500.
            return Response.status(Response.Status.FORBIDDEN).build();
        } catch (InternalError | RuntimeException | SQLException e) {
            e.printStackTrace();
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        return Response.ok().build();
    }

    @DELETE
    @Path("")
    @Operation(summary = "Delete an existing workspace")
    public static Response deleteWorkspace(@Context SecurityContext sec, @Context ServletContext ctx,
                                           @PathParam("workspace") String workspace) throws OperationNotSupportedException {

        /*
        Deleting a workspace together with all its related assets is not supported yet.
         */
        return Response.status(Response.Status.NOT_IMPLEMENTED).build();

    }

    /**
     * The service path value is not checked here; it is passed on unchanged to GeoserverWorkspace,
     * and any failure propagates as an exception rather than a mapped status.
     */
    @GET
    @Path("/services/{service}/settings")
    @Operation(summary = "Get settings for a service on a workspace.", description = "Settings can be retrieved for a WMS or WFS service.")
    public static Response getWorkspaceOWSSettings(@Context SecurityContext sec, @Context ServletContext ctx,
                                                   @PathParam("service") String service, @PathParam("workspace") String workspace) throws Exception {
        // Used here only as the source of the GeoServer REST URL, headers and credentials that the
        // workspace client needs.
        GeoserverLayer layer = new GeoserverLayer(ctx);
        GeoserverWorkspace ws = new GeoserverWorkspace(workspace, layer.getGeoserverRestUrl(),
                layer.getHeaders(),
                layer.getGeoserverUser(),
                layer.getGeoserverPass());

        String wsSettings = ws.getWorkspaceOWSSettings(service);

        return Response.ok().entity(wsSettings).build();
    }

    @PUT
    @Path("/services/{service}/settings")
    @Operation(summary = "Update settings for a service on a workspace.",
            description = "A service that can be updated is a WMS or WFS service. GeoServer syntax applies for the service settings to submit.")
    public static Response setWorkspaceOWSSettings(@Context SecurityContext sec, @Context ServletContext ctx,
                                                @PathParam("service") String service,
                                                @PathParam("workspace") String workspace, InputStream body) throws Exception {
        GeoserverLayer layer = new GeoserverLayer(ctx);
        GeoserverWorkspace ws = new GeoserverWorkspace(workspace, layer.getGeoserverRestUrl(),
                layer.getHeaders(),
                layer.getGeoserverUser(),
                layer.getGeoserverPass());

        ServiceSettings serviceSettings = null;

        // The comparison is case-sensitive: only the exact strings "wfs" and "wms" are accepted,
        // so "WFS" ends in the IOException, which propagates out of the method.
        if (service.equals("wfs")) {
            serviceSettings = new ObjectMapper().readValue(body, WfsServiceSettings.class);
        } else if (service.equals("wms")) {
            serviceSettings = new ObjectMapper().readValue(body, WmsServiceSettings.class);
        } else throw new IOException("Service type " + service + " must be of format wfs or wms.");

        // Reached only with a parsed settings object, because every other service value has
        // already thrown.
        ws.modifyWorkspaceOWSSettings(service, serviceSettings);

        return Response.ok("Workspace " + workspace + " has been modified with the given settings.").build();
    }



    @GET
    @Path("/permissions")
    @javax.ws.rs.Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    @Operation(summary = "Get workspace permissions")
    public static Response getWorkspacePermission(@Context SecurityContext sec, @PathParam("workspace") String workspace,
                                                 InputStream body) {
        // The user is resolved from the principal name and then looked up by name again for the
        // numeric id; a missing user makes Optional.get throw.
        User user = UserRepository.getUser(sec.getUserPrincipal().getName()).get();
        Integer userid = UserRepository.getUserId(user.getName());

        // A null id is the only case rejected here; the message therefore always shows the id as
        // null.
        if (userid == null)
            throw new IllegalArgumentException("Cannot get workspace permissions for userid " + userid + ";");

        WorkspacePermission workspacePermission = new WorkspacePermission();
        // The stored permission type is converted to a readable label before being wrapped in the
        // DTO that is serialized as JSON.
        String permission = WorkspacePermissions.getReadablePermission(WorkspaceRepository.getWorkspacePermissionType(userid, workspace));
        workspacePermission.setPermission(permission);

        return Response.ok(workspacePermission).build();

    }

    @PUT
    @Path("/permissions/{permission}")
    @Operation(summary = "Update permissions on a workspace.",
            description = "Only users with admin permission can update workspace settings.")
    public static Response setWorkspacePermissionEndpoint(@Context ServletContext ctx, @Context SecurityContext sec,
                                                  @PathParam("workspace") String ws, @PathParam("permission") String perm,
                                                  InputStream body) {

        try {

            // The caller is treated as the admin; whether they really hold admin rights is decided
            // inside setWorkspacePermission.
            User admin = UserRepository.getUser(sec.getUserPrincipal().getName()).get();
            ObjectMapper mapper = new ObjectMapper();
            // The body is a User JSON object; only its name is used further down, to find the id
            // whose permission changes.
            User user = mapper.readValue(body, User.class);
            // Built only to carry the workspace name into the shared permission logic.
            Workspace workspace = new Workspace();
            workspace.setName(ws);

            setWorkspacePermission(admin, user, workspace, perm);

        } catch (IOException | IllegalArgumentException e) {
            // Covers malformed bodies and the validation failures of setWorkspacePermissions, such
            // as an unknown permission string or an unknown user name.
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("Permissions for workspace " + ws + " could not be modified.")
                    .build();
        } catch (SQLException e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        return Response.ok("Permissions for workspace " + ws + " have been modified with the given settings.")
                .build();

    }

    @GET
    @Path("/managed")
    @Operation(summary = "Retrieve a diff workspace")
    public static Response getDiffWorkspace(@Context SecurityContext sec, @PathParam("workspace") String dataWorkspace) {
        try {
            String diffWorkspace = DifftableRepository.getDiffWorkspace(dataWorkspace);
            // The JSON is built by concatenation, so a null lookup result produces the text
            // {"diffWorkspace":"null"} rather than a JSON null.
            String diffWorkspaceJson = "{\"diffWorkspace\":\"" + diffWorkspace + "\"}";
            return Response.ok().entity(diffWorkspaceJson).build();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }


    /**
     * The admin check runs before any validation or write, so a non-admin caller never reaches the
     * repository.
     */
    public static void setWorkspacePermission(User admin, User user, Workspace ws,
                                              String permission) throws IOException, SQLException {
        de.telderel.georepo.server.tools.AdminTools.checkAdminPermission(admin.getId(), ws.getName());
        setWorkspacePermissions(ws, user.getName(), permission);
    }

    /**
     * Grants admin permission without any admin check, so callers must decide themselves who may
     * become the first admin of a workspace.
     */
    static void setInitialWorkspacePermission(User user, Workspace ws) throws IOException, SQLException {
        setWorkspacePermissions(ws, user.getName(), WorkspacePermissions.adminPermission);
    }

    /**
     * Checks run in a fixed order: a null workspace first, then the permission string, then the
     * user lookup, so nothing is written unless all three pass.
     */
    private static void setWorkspacePermissions(Workspace workspace, String username,
                                                 String permission) throws IOException, SQLException {
        if (workspace == null)
            throw new IllegalArgumentException("Workspace must not be null;");
        // Any string not contained in availablePermissions is rejected before the database is
        // touched.
        if (!WorkspacePermissions.availablePermissions.contains(permission))
            throw new IllegalArgumentException("Unknown workspace permission " + permission);

        // Users are resolved by name, so the caller's User object needs only a name, not an id.
        Integer userid = UserRepository.getUserId(username);

        if (userid == null)
            throw new IllegalArgumentException("Cannot set workspace permission for userid " + userid + ";");

        WorkspaceRepository.changeWorkspacePermission(userid, workspace.getName(), permission);

        // The in-memory Workspace is updated only after the repository write has returned without
        // an exception.
        workspace.setPermission(permission);

    }




}
