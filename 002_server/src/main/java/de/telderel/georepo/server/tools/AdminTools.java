/*
 * Decides a user's rights on workspaces from WorkspaceRepository. isWorkspaceAdmin counts the
 * user's rows with the admin permission, the check methods turn a failed test into a
 * ForbiddenException, and getAdminUsers loads the admin accounts of a workspace.
 */
package de.telderel.georepo.server.tools;

import de.telderel.commons.dto.User;
import de.telderel.geocore.ws.repository.UserRepository;
import de.telderel.georepo.server.api.workspaces.Workspace;
import de.telderel.georepo.server.repository.WorkspaceRepository;

import java.util.List;

import javax.ws.rs.ForbiddenException;

/** Checks of a user's rights on workspaces. */
public class AdminTools {

	public static boolean isWorkspaceAdmin(int userId, Workspace workspace) {
		// Any count above zero means admin, so a single matching row is enough.
		return WorkspaceRepository.getWorkspaceCount(userId, workspace, WorkspacePermissions.adminPermission) > 0;
	}

	public static void checkAdminPermission(int userId, String workspace) {
		if (!isWorkspaceAdmin(userId, new Workspace(workspace))) {
			// JAX-RS answers a ForbiddenException with status 403.
			throw new ForbiddenException("User is no admin of workspace " + workspace + ".");
		}
	}

	public static void checkCanCreateWorkspace(User user) {
		if (!WorkspaceRepository.canUserCreateWorkspace(user)) {
			throw new ForbiddenException("User " + user.getName() + " may not create more workspaces.");
		}
	}

	public static List<User> getAdminUsers(String workspace) {
		return UserRepository.getUsersById(WorkspaceRepository.getWorkspaceAdminIds(workspace));
	}
}
