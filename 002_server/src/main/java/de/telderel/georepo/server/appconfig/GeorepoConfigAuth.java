/*
 * Carries two authentication switches as Boolean objects, so each can be null when not configured,
 * which callers must tell apart from false.
 */
package de.telderel.georepo.server.appconfig;

public class GeorepoConfigAuth {
	private Boolean changePassword;
	private Boolean rememberMe;
	public Boolean getChangePassword() {
		return changePassword;
	}
	public void setChangePassword(Boolean changePassword) {
		this.changePassword = changePassword;
	}
	public Boolean getRememberMe() {
		return rememberMe;
	}
	public void setRememberMe(Boolean rememberMe) {
		this.rememberMe = rememberMe;
	}

}
