/*
 * Lists and creates workspaces under /workspaces. Creation first picks a random name that
 * GeoServer does not list yet and creates the workspace there. It then sets the workspace's
 * encoding, proxy base URL and contact data and adds WFS and WMS services. Last, it records the
 * creator as admin through WorkspaceController. Diff workspaces are made by the same routine via
 * createDiffWorkspace, which skips the per-user creation check.
 */
package de.telderel.georepo.server.api;

import de.telderel.commons.dto.User;
import de.telderel.geocore.ws.repository.UserRepository;
import de.telderel.georepo.server.geoserver.Contact;
import de.telderel.georepo.server.geoserver.GeoserverLayer;
import de.telderel.georepo.server.geoserver.GeoserverWorkspace;
import de.telderel.georepo.server.repository.WorkspaceRepository;
import de.telderel.georepo.server.tools.AdminTools;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

/**
 * Workspaces controller.
 */
@Provider
@Path("/workspaces")
@Tag(name = "Workspaces")
public class WorkspacesController {

	/**
	 * Retrieve all managed workspaces.
	 * 
	 * @param sec
	 * @param ctx
	 */
	@GET
	@Path("")
	@Produces(MediaType.APPLICATION_JSON)
	@Operation(summary = "Retrieve workspaces")
	public static Response getWorkspaces(@Context SecurityContext sec, @Context ServletContext ctx) {
		try {
			String username = sec.getUserPrincipal().getName();
			// The user's id selects the workspaces, which are returned as a map serialized to
			// JSON.
			int userId = UserRepository.getUserId(username);
			Map<String, String> workspaces = WorkspaceRepository.getWorkspaces(userId, false);

			return Response.ok().entity(workspaces).build();
		} catch (Exception e) {
			e.printStackTrace();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
	}

	/**
	 * Create a workspace.
	 * 
	 * @param sec
	 * @param ctx
	 */
	@POST
	@Path("/")
	@Operation(summary = "Creates a new workspace")
	public static Response createWorkspace(@Context SecurityContext sec, @Context ServletContext ctx) {

		String username = sec.getUserPrincipal().getName();
		User user = UserRepository.getUser(username).get();

		String workspaceName = null;
		try {
			// The admin permission is granted only after the GeoServer side is set up; if granting
			// fails, the response is 500 although the workspace already exists.
			workspaceName = createNewWorkspace(ctx, user);
			WorkspaceController.setInitialWorkspacePermission(user, workspaceName);
		} catch (ForbiddenException e) {
			System.out.println("User " + username + " has no permission to create an additional workspace.");
			return Response.status(Response.Status.FORBIDDEN).entity("User has no permission to create additional workspace.").build();
		} catch (IOException | SQLException e) {
			System.out.println("An issue occured while creating workspace.");
			e.printStackTrace();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}

		return Response.status(Response.Status.CREATED).entity("Workspace " + workspaceName + " has been created.").build();
	}

	/**
	 * Creates a new workspace and required WMS/WFS service. Returns the created
	 * workspace name.
	 * 
	 * @param ctx
	 * @param user
	 * @throws IOException
	 * @throws SQLException
	 */
	public static String createNewWorkspace(ServletContext ctx, User user) throws IOException, SQLException {
		return createNewWorkspace(ctx, user, false);
	}

	/**
	 * Creates a new workspace and required WMS/WFS service. Returns the created
	 * workspace name.
	 * 
	 * @param ctx
	 * @param user
	 * @throws IOException
	 * @throws SQLException
	 */
	public static String createDiffWorkspace(ServletContext ctx, User user) throws IOException, SQLException {
		return createNewWorkspace(ctx, user, true);
	}

	/**
	 * Creates a new workspace and required WMS/WFS service. Returns the created
	 * workspace name.
	 * 
	 * @param ctx
	 * @param user
	 * @param isDiffWorkspace
	 * @throws IOException
	 * @throws SQLException
	 */
	public static synchronized String createNewWorkspace(ServletContext ctx, User user, boolean isDiffWorkspace)
			throws IOException, SQLException {
		// Checked before anything is created, so an unknown user leaves GeoServer untouched.
		if (user.getId() == null) {
			throw new IllegalArgumentException("Could not create a workspace for user " + user.getName()
					+ ". Unknown user " + user.getName() + ".");
		}

		// Diff workspaces skip AdminTools.checkCanCreateWorkspace; ordinary ones are created only
		// if that check returns normally.
		if (!isDiffWorkspace) {
			AdminTools.checkCanCreateWorkspace(user.getId());
		}

		// Names are drawn at random and redrawn while GeoServer already lists them, and the
		// workspace XML is fetched again for each check. Because the method is static
		// synchronized, two creations in this JVM cannot pick the same free name concurrently.
		String newWorkspace = getNewWorkspaceName();

		GeoserverLayer layer = new GeoserverLayer(ctx);

		// pick a name not yet used in Geoserver
		while (layer.workspaceExists(layer.getWorkspacesXML(), newWorkspace)) {
			newWorkspace = getNewWorkspaceName();
		}

		GeoserverWorkspace ws = new GeoserverWorkspace(newWorkspace, layer.getGeoserverRestUrl(), layer.getHeaders(),
				layer.getGeoserverUser(), layer.getGeoserverPass());
		// The workspace is created in GeoServer first; the settings and services below are then
		// applied to it.
		ws.createWorkspace();

		// change contact info
		Contact georepoContact = new Contact();
		// Fixed provider contact data, written into the settings of every new workspace.
		georepoContact.setAddress("Example Street 1");
		georepoContact.setAddressCity("Sampletown");
		georepoContact.setAddressCountry("Germany");
		georepoContact.setAddressPostalCode("00000");
		georepoContact.setAddressType("Postal");
		georepoContact.setAddressElectronicMailAddress("info@mapservice.example");
		georepoContact.setContactEmail("info@mapservice.example");
		georepoContact.setContactOrganization("Example Systems");
		georepoContact.setContactPosition("Service provider");
		georepoContact.setContactVoice("+00 000 00000000");

		// For example, GEOREPO_URL_EXT "E" and GEOREPO_API_BASE_PATH "/api" give
		// "E/api/workspaces". A missing init parameter is concatenated as the text null.
		String proxyBaseUrl = ctx.getInitParameter("GEOREPO_URL_EXT") + ctx.getInitParameter("GEOREPO_API_BASE_PATH") + "/workspaces";
		
		// Applies the UTF-8 charset, the proxy base URL and the contact built above to the new
		// workspace.
		ws.modifyWorkspaceSettings("UTF-8", proxyBaseUrl, georepoContact, "https://mapservice.example", true);

		// create WMS and WFS service
		ws.createWFSService();
		ws.createWMSService();

		return newWorkspace;
	}

	/**
	 * Returns a random workspace name.
	 */
	public static String getNewWorkspaceName() {
		// Math.random() lies in [0,1), so the number runs from 0 to 10000. For example, 0.12345 *
		// 10000 = 1234.5, which rounds to 1235 and gives ws1235. Names can repeat, so
		// createNewWorkspace checks each one against GeoServer.
		long workspaceNumber = Math.round(Math.random() * 10000);
		return "ws" + workspaceNumber;
	}
}
