/*
 * Wraps a list of FeatureTypes groups; the setter is named setFeatureTypesList while the getter is
 * getFeatureTypes.
 */
package de.telderel.georepo.server.dto;

import java.util.List;

public class FeatureTypesList {
	public List<FeatureTypes> featureTypes;

    public List<FeatureTypes> getFeatureTypes() {
		return featureTypes;
	}

	public void setFeatureTypesList(List<FeatureTypes> featureTypes) {
		this.featureTypes = featureTypes;
	}

}
