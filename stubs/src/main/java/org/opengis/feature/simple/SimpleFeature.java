// Stand-in for GeoTools (not available): org.opengis.feature.simple.SimpleFeature, an id, a geometry and named attributes.
package org.opengis.feature.simple;

import java.util.LinkedHashMap;
import java.util.Map;

import org.opengis.feature.Property;

public class SimpleFeature {

    private final String id;
    private final Object defaultGeometry;
    private final Map<String, Object> attributes;

    public SimpleFeature(String id, Object defaultGeometry, Map<String, Object> attributes) {
        this.id = id;
        this.defaultGeometry = defaultGeometry;
        this.attributes = new LinkedHashMap<>(attributes);
    }

    public String getID() { return id; }

    public Object getDefaultGeometry() { return defaultGeometry; }

    public Map<String, Object> getAttributes() { return attributes; }

    /** The attribute with this name, null if the feature has none. */
    public Property getProperty(String name) {
        return attributes.containsKey(name) ? new Property(name, attributes.get(name)) : null;
    }
}
