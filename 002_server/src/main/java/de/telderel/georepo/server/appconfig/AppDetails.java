/*
 * Pairs one app key with its list of AppDetail entries for JSON exchange; null properties are left
 * out on serialization, and the list is held by reference.
 */
package de.telderel.georepo.server.appconfig;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Information about an app.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppDetails {

	private String appKey;
	private List<AppDetail> appDetails;
	
	public String getAppKey() {
		return appKey;
	}
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	public List<AppDetail> getAppDetails() {
		return appDetails;
	}
	public void setAppDetails(List<AppDetail> appDetails) {
		this.appDetails = appDetails;
	}
	
	
	
}
