// Stand-in for GeoTools (not available): org.opengis.feature.Property, a named value of a feature.
package org.opengis.feature;

public class Property {

    private final String name;
    private final Object value;

    public Property(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }

    public Object getValue() { return value; }
}
