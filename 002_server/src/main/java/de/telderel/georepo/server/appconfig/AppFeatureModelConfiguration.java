/*
 * Mutable bean pairing an app key string with a list of AppFeatureProperty entries; both start
 * null, and the setters store the given references as they are.
 */
package de.telderel.georepo.server.appconfig;

import java.util.List;

public class AppFeatureModelConfiguration {

    private String appKey;
    private List<AppFeatureProperty> model;

    public AppFeatureModelConfiguration() {

    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public List<AppFeatureProperty> getModel() {
        return model;
    }

    public void setModel(List<AppFeatureProperty> model) {
        this.model = model;
    }
}
