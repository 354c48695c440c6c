package de.telderel.georepo.server.appconfig;

import java.util.Map;

import org.locationtech.jts.geom.Geometry;

/** Geometry and attribute values of one feature, kept until its SimpleFeature is built. */
public class GeorepoConfigFeaturePropertyStore {

	private Geometry geometry;
	private Map<String, Object> properties;

	public Geometry getGeometry() {
		return geometry;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}
}
