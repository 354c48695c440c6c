/*
 * Inner level of GeoServer's feature-type JSON: one list of feature types, which
 * GeoserverWorkspace flattens into a sorted result.
 */
package de.telderel.georepo.server.dto;

import java.util.List;

public class GeoserverFeatureTypes {

	public List<GeoserverFeatureType> featureType;

	/**
	 * @return the featureType
	 */
	public List<GeoserverFeatureType> getFeatureType() {
		return featureType;
	}

	public void setFeatureTypes(List<GeoserverFeatureType> featureType) {
		this.featureType = featureType;
	}

}
