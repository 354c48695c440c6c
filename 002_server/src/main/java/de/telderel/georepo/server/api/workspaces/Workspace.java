package de.telderel.georepo.server.api.workspaces;

/** A workspace and the permission of the requesting user on it. */
public class Workspace {

    private String name;
    private String permission;

    public Workspace() {
    }

    public Workspace(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
