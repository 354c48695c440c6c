/*
 * Outer level of the feature-type JSON, holding the groups that GeoserverWorkspace parses and then
 * flattens.
 */
package de.telderel.georepo.server.dto;

import java.util.List;

public class GeoserverFeatureTypesList {

	public List<GeoserverFeatureTypes> featureTypes;

	public List<GeoserverFeatureTypes> getFeatureTypes() {
		return this.featureTypes;
	}

	public void setFeatureTypesList(List<GeoserverFeatureTypes> featureTypes) {
		this.featureTypes = featureTypes;
	}
}
