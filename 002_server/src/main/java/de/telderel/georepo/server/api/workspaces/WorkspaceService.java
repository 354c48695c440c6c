/*
 * Static helpers behind the workspace endpoints: granting workspace permissions with or without an
 * admin check, registering a user through a workspace secret, testing whether a user already holds
 * a permission, and finding or creating the diff workspace paired with a data workspace.
 * Permission writes go through WorkspaceRepository.changeWorkspacePermission, and the link between
 * a data workspace and its diff workspace is read from DifftableRepository.
 */
package de.telderel.georepo.server.api.workspaces;

import de.telderel.commons.dto.User;
import de.telderel.geocore.ws.repository.UserRepository;
import de.telderel.georepo.server.providers.WorkspaceRegistrationDetails;
import de.telderel.georepo.server.repository.DifftableRepository;
import de.telderel.georepo.server.repository.WorkspaceRepository;
import de.telderel.georepo.server.tools.AdminTools;
import de.telderel.georepo.server.tools.WorkspacePermissions;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.ws.rs.ForbiddenException;

public class WorkspaceService {


    /**
     * Grants admin permission with no admin check, for the user who first sets up a workspace.
     */
    static void setInitialWorkspaceAdminPermission(User user, Workspace ws) throws IOException, SQLException {
        setWorkspacePermissions(ws, user.getName(), WorkspacePermissions.adminPermission);
    }

    /**
     * The admin check uses the admin's id and the workspace name before a Workspace object is
     * built just to carry that name.
     */
    public static void setWorkspacePermission(User admin, User user, String ws,
                                              String permission) throws IOException, SQLException {
        de.telderel.georepo.server.tools.AdminTools.checkAdminPermission(admin.getId(), ws);

        Workspace workspace = new Workspace();
        workspace.setName(ws);
        setWorkspacePermissions(workspace, user.getName(), permission);
    }

    /**
     * Validates a non-null workspace, a known permission string and an existing user name, in that
     * order, before writing the permission and mirroring it on the Workspace object.
     */
    private static void setWorkspacePermissions(Workspace workspace, String username,
                                                 String permission) throws IOException, SQLException {
        if (workspace == null)
            throw new IllegalArgumentException("Workspace must not be null;");
        if (!WorkspacePermissions.availablePermissions.contains(permission))
            throw new IllegalArgumentException("Unknown workspace permission " + permission);

        Integer userid = UserRepository.getUserId(username);

        if (userid == null)
            throw new IllegalArgumentException("Cannot set workspace permission for userid " + userid + ";");

        WorkspaceRepository.changeWorkspacePermission(userid, workspace.getName(), permission);

        workspace.setPermission(permission);

    }

    /**
     * Only an admin of the data workspace gets past the first check; the diff workspace is created
     * only when none is linked yet.
     */
    public static Workspace createOrGetDiffWorkspace (ServletContext ctx, Workspace dataWorkspace, User user) {

        AdminTools.checkAdminPermission(user.getId(), dataWorkspace.getName());

        String diffWorkspaceName = DifftableRepository.getDiffWorkspace(dataWorkspace.getName());
        Workspace diffWorkspace = new Workspace(diffWorkspaceName);

        // A null name means no diff workspace is linked yet, so one is created for this data
        // workspace.
        if (diffWorkspace.getName() == null) {
            //create workspace and retrieve information
            try {

                diffWorkspace = WorkspacesController.createDiffWorkspace(ctx, user, dataWorkspace);
            } catch (IOException e) {

                // An IOException whose message contains this text is ignored, and the Workspace
                // built from the lookup, still without a name, is returned; every other
                // IOException becomes unchecked.
                if (!e.getMessage().contains("Enabling/ Disabling of transaction support")) throw new RuntimeException(e);

            } catch (SQLException sqle) {

                // Wrapped because this method declares no checked exceptions.
                throw new RuntimeException(sqle);

            }
        }

        return diffWorkspace;
    }

    /**
     * The secret is checked before anything is written, so a wrong secret leaves permissions
     * unchanged and surfaces as ForbiddenException.
     */
    public static void addWorkspaceUser(User user, WorkspaceRegistrationDetails registrationDetails) throws SQLException {

        boolean workspaceSecretValid = WorkspaceRepository.isWorkspaceSecretValid(registrationDetails.getWorkspace(), registrationDetails.getWorkspaceSecret());
        if (!workspaceSecretValid)
            throw new ForbiddenException("Registration for workspace failed. Invalid workspace secret.");

        WorkspaceRepository.changeWorkspacePermission(user.getId(), registrationDetails.getWorkspace(), de.telderel.georepo.server.tools.WorkspacePermissions.readPermission);

        // Registration also reaches the linked diff workspace, so a registered user can write
        // there while only reading the data workspace.
        String diffWorkspace = DifftableRepository.getDiffWorkspace(registrationDetails.getWorkspace());

        // For data workspace "a" linked to diff workspace "b", the user gets read on "a" and write
        // on "b"; when the lookup returns "a" itself, the step is skipped so the read grant is not
        // overwritten with write.
        if (diffWorkspace != null && !diffWorkspace.equals(registrationDetails.getWorkspace()))
            WorkspaceRepository.changeWorkspacePermission(user.getId(), diffWorkspace, de.telderel.georepo.server.tools.WorkspacePermissions.writePermission);

    }


    /**
     * Returns true exactly when the stored permission type equals the read, write or admin
     * constant; any other value returns false.
     */
    public static boolean isRegisteredOnWorkspace(User user, String workspace) {
        String permissionType = WorkspaceRepository.getWorkspacePermissionType(user.getId(), workspace);
        if (!de.telderel.georepo.server.tools.WorkspacePermissions.readPermission.contentEquals(permissionType) &&
                !de.telderel.georepo.server.tools.WorkspacePermissions.writePermission.contentEquals(permissionType) &&
                !de.telderel.georepo.server.tools.WorkspacePermissions.adminPermission.contentEquals(permissionType))
            return false;

        return true;
    }


}
