/*
 * Plain bean that pairs an application key with a list of base layer configurations. Its getters
 * and setters do no checks, and the setters store the given reference as it is.
 */
package de.telderel.georepo.server.api;

import java.util.List;

public class AppBaseLayersConfiguration {
	
	private String appKey;
	private List<Object> appBaseLayerConfigurations;
	
	public String getAppKey() {
		return appKey;
	}
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	public List<Object> getAppBaseLayerConfigurations() {
		return appBaseLayerConfigurations;
	}
	public void setAppBaseLayerConfigurations(List<Object> appBaseLayerConfigurations) {
		this.appBaseLayerConfigurations = appBaseLayerConfigurations;
	}

}
