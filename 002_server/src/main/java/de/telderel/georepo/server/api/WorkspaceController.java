/*
 * Serves per-workspace REST endpoints under /workspaces/{workspace}: user registration, GeoServer
 * WMS/WFS service settings, permission lookup and update, and the diff workspace lookup. The
 * settings endpoints build a GeoserverLayer from the servlet context and hand its REST URL,
 * headers and credentials to a GeoserverWorkspace, which talks to GeoServer. Both permission
 * writers go through the private setWorkspacePermissions, which validates its input before writing
 * via WorkspaceRepository. The public setWorkspacePermission runs an AdminTools check first, while
 * setInitialWorkspacePermission grants admin directly. All handlers are static and keep no state
 * between calls.
 */
package de.telderel.georepo.server.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.telderel.commons.dto.User;
import de.telderel.geocore.ws.repository.UserRepository;
import de.telderel.georepo.server.dto.WorkspacePermission;
import de.telderel.georepo.server.geoserver.GeoserverLayer;
import de.telderel.georepo.server.geoserver.GeoserverWorkspace;
import de.telderel.georepo.server.geoserver.ServiceSettings;
import de.telderel.georepo.server.geoserver.WfsServiceSettings;
import de.telderel.georepo.server.geoserver.WmsServiceSettings;
import de.telderel.georepo.server.notification.Notifier;
import de.telderel.georepo.server.providers.WorkspaceRegistrationDetails;
import de.telderel.georepo.server.providers.WorkspaceRegistrationProvider;
import de.telderel.georepo.server.repository.DifftableRepository;
import de.telderel.georepo.server.repository.WorkspaceRepository;
import de.telderel.georepo.server.tools.AdminTools;
import de.telderel.georepo.server.tools.WorkspacePermissions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import javax.naming.OperationNotSupportedException;
import javax.servlet.ServletContext;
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

/**
 * Workspace settings.
 */

@Provider
@Path("/workspaces/{workspace}")
@Tag(name = "Workspaces")
public class WorkspaceController {

	/**
	 * Prerequisite for workspace access.
	 * 
	 * @param sec
	 * @param workspace
	 * @param body
	 */
	@Deprecated
	@GET
	@Path("")
	@Operation(summary = "Checks workspace read permission")
	public static Response checkWorkspacePermission(@Context SecurityContext sec,
			@PathParam("workspace") String workspace, InputStream body) {

		// The method checks neither the caller nor the workspace, so a 200 here only means nothing
		// ahead of it rejected the request.
		return Response.ok().build();
	}

	/**
	 * Register a user on a workspace.
	 * 
	 * @param workspace
	 * @param sec
	 * @param ctx
	 * @param body
	 */
	@POST
	@Path("/register")
	@Operation(summary = "Register for an existing workspace with read permissions. A valid workspace secret is required.")
	public static Response registerUserWorkspace(@PathParam("workspace") String workspace,
			@Context SecurityContext sec, @Context ServletContext ctx, InputStream body) {

		try {
			// Turns the authenticated principal's name into a full User, whose email is needed for
			// the admin notification below.
			User user = UserRepository.getUser(sec.getUserPrincipal().getName()).get();
			ObjectMapper mapper = new ObjectMapper();

			// A user who is already registered gets 200 without the body being read, and no entry
			// or notification is created.
			if (!WorkspaceRegistrationProvider.isRegisteredOnWorkspace(user, workspace)) {

				WorkspaceRegistrationDetails workspaceRegistrationDetails = mapper.readValue(body,
						WorkspaceRegistrationDetails.class);
				// The workspace from the path replaces any workspace named in the body, so the
				// registration always targets the URL's workspace.
				workspaceRegistrationDetails.setWorkspace(workspace);

				WorkspaceRegistrationProvider.addWorkspaceUser(user, workspaceRegistrationDetails);
				// Admins are notified only after the user entry was added; if adding throws, no
				// notification is sent.
				Notifier.notifyWorkspaceAdminsAboutRegistration(ctx, workspace, user.getEmail());
			}
		} catch (IOException e) {
			// Jackson parse and mapping failures are IOExceptions, so a malformed body ends here
			// as 400.
			e.printStackTrace();
			return Response.status(Response.Status.BAD_REQUEST).build();
		} catch (InternalError | 	RuntimeException | SQLException e) {
			// Unchecked exceptions from the lookup or registration map to 500, and so do database
			// errors.
			e.printStackTrace();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}

		return Response.ok().build();
	}

	/*
	 * Delete a workspace is not allowed.
	 */
	@DELETE
	@Path("")
	@Operation(summary = "Delete an existing workspace")
	public static Response deleteWorkspace(@Context SecurityContext sec, @Context ServletContext ctx,
			@PathParam("workspace") String workspace) throws OperationNotSupportedException {
		// Always answers 501 and touches no workspace; the declared OperationNotSupportedException
		// is never thrown.
		return Response.status(Response.Status.NOT_IMPLEMENTED).build();
	}

	/**
	 * Get the settings of a WMS or WFS service on a workspace.
	 * 
	 * @param sec
	 * @param ctx
	 * @param service
	 * @param workspace
	 * @throws Exception
	 */
	@GET
	@Path("/services/{service}/settings")
	@Operation(summary = "Get settings for a service on a workspace.", description = "Settings can be retrieved for a WMS or WFS service.")
	public static Response getWorkspaceOWSSettings(@Context SecurityContext sec, @Context ServletContext ctx,
			@PathParam("service") String service, @PathParam("workspace") String workspace) throws Exception {

		// Only the GeoServer REST URL, headers and credentials of this layer object are passed on
		// to the workspace client.
		GeoserverLayer layer = new GeoserverLayer(ctx);
		GeoserverWorkspace ws = new GeoserverWorkspace(workspace, layer.getGeoserverRestUrl(), layer.getHeaders(),
				layer.getGeoserverUser(), layer.getGeoserverPass());
		
		// The settings string from GeoServer is returned unchanged as the body, and any exception
		// propagates out of the handler.
		String wsSettings = ws.getWorkspaceOWSSettings(service);
		return Response.ok().entity(wsSettings).build();
	}

	/**
	 * Update the settings of a WMS or WFS service on a workspace.
	 * 
	 * @param sec
	 * @param ctx
	 * @param service
	 * @param workspace
	 * @param body
	 * @throws Exception
	 */
	@PUT
	@Path("/services/{service}/settings")
	@Operation(summary = "Update settings for a service on a workspace.", description = "A service that can be updated is a WMS or WFS service. GeoServer syntax applies for the service settings to submit.")
	public static Response setWorkspaceOWSSettings(@Context SecurityContext sec, @Context ServletContext ctx,
			@PathParam("service") String service, @PathParam("workspace") String workspace, InputStream body) throws Exception {
		GeoserverLayer layer = new GeoserverLayer(ctx);
		GeoserverWorkspace ws = new GeoserverWorkspace(workspace, layer.getGeoserverRestUrl(), layer.getHeaders(),
				layer.getGeoserverUser(), layer.getGeoserverPass());

		ServiceSettings serviceSettings = null;

		// Matching is case-sensitive, so "WFS" or "Wms" are rejected; the service type decides
		// which settings class the JSON body is bound to.
		if (service.equals("wfs")) {
			serviceSettings = new ObjectMapper().readValue(body, WfsServiceSettings.class);
		} else if (service.equals("wms")) {
			serviceSettings = new ObjectMapper().readValue(body, WmsServiceSettings.class);
		} else {
			// Thrown before GeoServer is contacted, so an unknown service type leaves the
			// workspace unchanged.
			throw new IOException("Service type " + service + " must be of format wfs or wms.");
		}

		
		// The service name is passed along with the typed settings, e.g. "wms" together with a
		// WmsServiceSettings parsed from the body.
		ws.modifyWorkspaceOWSSettings(service, serviceSettings);
		return Response.ok("Workspace " + workspace + " has been modified with the given settings.").build();
	}

	/**
	 * Get workspace permissions.
	 * 
	 * @param sec
	 * @param workspace
	 * @param body
	 */
	@GET
	@Path("/permissions")
	@Operation(summary = "Get workspace permissions")
	public static Response getWorkspacePermission(@Context SecurityContext sec,
			@PathParam("workspace") String workspace, InputStream body) {
		User user = UserRepository.getUser(sec.getUserPrincipal().getName()).get();
		// WorkspaceRepository takes the numeric id rather than the User, so the id is looked up by
		// name.
		Integer userid = UserRepository.getUserId(user.getName());

		if (userid == null) {
			// A user without an id is rejected with an unchecked exception, which this method does
			// not catch.
			throw new IllegalArgumentException("Cannot get workspace permissions for userid " + userid + ";");
		}

		de.telderel.georepo.server.dto.WorkspacePermission workspacePermission = new de.telderel.georepo.server.dto.WorkspacePermission();
		// The stored permission type is turned into its readable form and wrapped in a
		// WorkspacePermission object, which becomes the response body.
		String permission = WorkspacePermissions
				.getReadablePermission(WorkspaceRepository.getWorkspacePermissionType(userid, workspace));
		workspacePermission.setPermission(permission);

		return Response.ok(workspacePermission).build();
	}

	/**
	 * Update workspace permissions.
	 * 
	 * @param ctx
	 * @param sec
	 * @param ws
	 * @param perm
	 * @param body
	 */
	@PUT
	@Path("/permissions/{permission}")
	@Operation(summary = "Update permissions on a workspace.", description = "Only users with admin permission can update workspace settings.")
	public static Response setWorkspacePermissionEndpoint(@Context ServletContext ctx, @Context SecurityContext sec,
			@PathParam("workspace") String ws, @PathParam("permission") String perm, InputStream body) {
		try {
			// The authenticated caller is the one whose admin rights are checked; the body only
			// names the target user, and only that user's name is used.
			User admin = UserRepository.getUser(sec.getUserPrincipal().getName()).get();
			User user = new ObjectMapper().readValue(body, User.class);

			// IllegalArgumentException from the validation in setWorkspacePermissions is not
			// caught here and escapes as an unchecked exception.
			setWorkspacePermission(admin, user, ws, perm);
		} catch (IOException e) {
			// Covers unreadable bodies as well as any IOException raised during the permission
			// change.
			return Response.status(Response.Status.BAD_REQUEST).entity("Permissions for workspace " + ws + " could not be modified.").build();
		} catch (SQLException e) {
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}

		return Response.ok("Permissions for workspace " + ws + " have been modified with the given settings.").build();
	}

	// ------------------------------------------ difftables
	// ------------------------------------------

	/**
	 * Get diff workspace name as JSON string.
	 * 
	 * @param sec
	 * @param dataWorkspace
	 * @param body
	 */
	@GET
	@Path("/managed")
	@Operation(summary = "Retrieve a diff workspace")
	public static Response getDiffWorkspace(@Context SecurityContext sec,
			@PathParam("workspace") String dataWorkspace, InputStream body) {

		String diffWorkspace = DifftableRepository.getDiffWorkspace(dataWorkspace);
		
		// Built by hand: workspace ws42 gives {"diffWorkspace":"ws42"}, and a null result yields
		// the text null inside quotes rather than a JSON null.
		String diffWorkspaceJson = "{\"diffWorkspace\":\""+diffWorkspace+"\"}";
		return Response.ok().entity(diffWorkspaceJson).build();
	}



	/**
	 * Set workspace permission. DOES ADMIN CHECK by default.
	 * 
	 * @param admin
	 * @param user
	 * @param ws
	 * @param permission
	 * @throws IOException
	 * @throws SQLException
	 */
	public static void setWorkspacePermission(User admin, User user, String ws, String permission)
			throws IOException, SQLException {
		// Runs before the write, so the permission changes only if this call returns without
		// throwing.
		AdminTools.checkAdminPermission(admin.getId(), ws);

		setWorkspacePermissions(ws, user.getName(), permission);
	}

	/**
	 * Set workspace ADMIN permission on creation.
	 * 
	 * @param user
	 * @param ws
	 * @throws IOException
	 * @throws SQLException
	 */
	static void setInitialWorkspacePermission(User user, String ws) throws IOException, SQLException {
		// Grants admin with no check at all; its shown caller,
		// WorkspacesController.createWorkspace, uses it right after creating the workspace.
		setWorkspacePermissions(ws, user.getName(), WorkspacePermissions.adminPermission);
	}

	/**
	 * Set workspace permission. Doesn't do admin check. Only call this internally.
	 * 
	 * @param workspace
	 * @param username
	 * @param permission
	 * @throws IOException
	 * @throws SQLException
	 */
	private static void setWorkspacePermissions(String workspace, String username, String permission)
			throws IOException, SQLException {
		// The checks run in a fixed order: workspace, then permission name, then user lookup. Bad
		// input is therefore rejected before any user is looked up.
		if(workspace == null) {
			throw new IllegalArgumentException("Workspace must not be null;");
		}
	
		// Only names listed in WorkspacePermissions.availablePermissions are written; anything
		// else fails with IllegalArgumentException.
		if (!WorkspacePermissions.availablePermissions.contains(permission)) {
			throw new IllegalArgumentException("Unknown workspace permission " + permission);
		}

		Integer userid = UserRepository.getUserId(username);
		if (userid == null) {
			throw new IllegalArgumentException("Cannot set workspace permission for userid " + userid + ";");
		}

		// Runs only after all three checks have passed.
		WorkspaceRepository.changeWorkspacePermission(userid, workspace, permission);
	}

}
