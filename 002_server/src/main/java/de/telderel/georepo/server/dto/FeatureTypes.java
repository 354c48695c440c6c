/*
 * Holds a list of FeatureType entries; the setter is named setFeatureTypes but assigns the
 * featureType field.
 */
package de.telderel.georepo.server.dto;

import java.util.List;

public class FeatureTypes {
	public List<FeatureType> featureType;

    public List<FeatureType> getFeatureType() {
		return featureType;
	}

	public void setFeatureTypes(List<FeatureType> featureType) {
		this.featureType = featureType;
	}
}
