/*
 * Plain bean holding an application key and an untyped list of details; the setters store the
 * given references unchanged.
 */
package de.telderel.georepo.server.api;

import java.util.List;

public class AppDetailsConfiguration {

	private String appKey;
	private List<Object> appDetails;
	
	public String getAppKey() {
		return appKey;
	}
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	public List<Object> getAppDetails() {
		return appDetails;
	}
	public void setAppDetails(List<Object> appDetails) {
		this.appDetails = appDetails;
	}
}
