package de.telderel.georepo.server.tools;

import java.util.Arrays;
import java.util.List;

/** Permission names of a user on a workspace, as stored in the meta database. */
public class WorkspacePermissions {

	public static final String adminPermission = "admin";
	public static final String writePermission = "write";
	public static final String readPermission = "read";
	public static final String noPermission = "none";

	public static final List<String> availablePermissions = Arrays.asList(adminPermission, writePermission, readPermission, noPermission);

	/** The stored rights as one of the available permission names; unknown rights read as none. */
	public static String getReadablePermission(String rights) {
		return availablePermissions.contains(rights) ? rights : noPermission;
	}
}
