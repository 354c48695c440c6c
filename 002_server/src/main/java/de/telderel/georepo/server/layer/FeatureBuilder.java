package de.telderel.georepo.server.layer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.geotools.feature.FeatureCollection;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeature;

/** Builds simple features of one schema: a geometry of the given type and the given typed attributes. */
public class FeatureBuilder {

	private final GeometryType geometryType; // of the features' geometries; null when the table has none
	private final Map<String, Class> propertyTypes;
	private int count = 0;

	public FeatureBuilder(GeometryType geometryType, Map<String, Class> propertyTypes) {
		this.geometryType = geometryType;
		this.propertyTypes = propertyTypes;
	}

	/** Attributes outside the schema are left out; values are converted to the schema's Integer or Double. */
	public SimpleFeature createSimpleFeature(Geometry geometry, Map<String, Object> properties) {
		Map<String, Object> attributes = new LinkedHashMap<>();
		for (Map.Entry<String, Class> p : propertyTypes.entrySet()) {
			Object value = properties.get(p.getKey());
			if (value instanceof String && p.getValue() == Integer.class) {
				value = Integer.valueOf((String) value);
			} else if (value instanceof String && p.getValue() == Double.class) {
				value = Double.valueOf((String) value);
			}
			attributes.put(p.getKey(), value);
		}
		Object gfid = properties.get("gfid");
		return new SimpleFeature("feature." + (gfid != null ? gfid : ++count), geometry, attributes);
	}

	public FeatureCollection createFeatureCollection(List<SimpleFeature> features) {
		return new FeatureCollection(features);
	}
}
