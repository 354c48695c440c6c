package de.telderel.georepo.server.dto;

/** The permission of the requesting user on a workspace. */
public class WorkspacePermission {

	private String permission;

	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}
}
