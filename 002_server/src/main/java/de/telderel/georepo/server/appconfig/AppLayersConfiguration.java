/*
 * Pairs one app key with its list of AppLayerConfiguration entries; with no NON_NULL rule, Jackson
 * by default writes unset properties as null.
 */
package de.telderel.georepo.server.appconfig;

import java.util.List;

public class AppLayersConfiguration {

	private String appKey;
	private List<AppLayerConfiguration> appLayerConfigurations;
	public String getAppKey() {
		return appKey;
	}
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	public List<AppLayerConfiguration> getAppLayerConfigurations() {
		return appLayerConfigurations;
	}
	public void setAppLayerConfigurations(List<AppLayerConfiguration> appLayerConfigurations) {
		this.appLayerConfigurations = appLayerConfigurations;
	}
	
	
	
}
