/*
 * Holds a workspace name and its secret in public fields that can also be read and written through
 * matching getters and setters.
 */
package de.telderel.georepo.server.providers;

/**
 * POJO for giving back workspace secret after workspace registration.
 *
 */
public class WorkspaceRegistrationDetails {
	
	public String workspace;
	public String workspaceSecret;
	
	/**
	 * Both fields stay null until a setter or direct assignment fills them.
	 */
	public WorkspaceRegistrationDetails() {
	
	}
	
	public String getWorkspace() {
		return workspace;
	}
	public void setWorkspace(String workspace) {
		this.workspace = workspace;
	}
	public String getWorkspaceSecret() {
		return workspaceSecret;
	}
	public void setWorkspaceSecret(String workspaceSecret) {
		this.workspaceSecret = workspaceSecret;
	}

}
