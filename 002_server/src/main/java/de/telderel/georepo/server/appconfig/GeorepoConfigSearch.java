/*
 * Holds search settings: a list of feature search entries and two Boolean switches that can be
 * null when unset. The setter keeps the given list itself, so later changes to that list show
 * through the getter.
 */
package de.telderel.georepo.server.appconfig;

import java.util.List;

public class GeorepoConfigSearch {
    private List<GeorepoConfigFeatureSearch> featureSearch;
    private Boolean google;
    private Boolean bing;
	public List<GeorepoConfigFeatureSearch> getFeatureSearch() {
		return featureSearch;
	}
	public void setFeatureSearch(List<GeorepoConfigFeatureSearch> featureSearch) {
		this.featureSearch = featureSearch;
	}
	public Boolean getGoogle() {
		return google;
	}
	public void setGoogle(Boolean google) {
		this.google = google;
	}
	public Boolean getBing() {
		return bing;
	}
	public void setBing(Boolean bing) {
		this.bing = bing;
	}



}
