// Stand-in for GeoTools (not available): org.geotools.feature.FeatureCollection, the features a query returned.
package org.geotools.feature;

import java.util.ArrayList;
import java.util.List;

import org.opengis.feature.simple.SimpleFeature;

public class FeatureCollection {

    private final List<SimpleFeature> features;

    public FeatureCollection(List<SimpleFeature> features) {
        this.features = new ArrayList<>(features);
    }

    public List<SimpleFeature> getFeatures() { return features; }
}
