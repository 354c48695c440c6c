/*
 * Mutable holder for a single list of AppFeatureProperty entries, null until set; the setter keeps
 * the given list reference without copying.
 */
package de.telderel.georepo.server.appconfig;

import java.util.List;

public class AppFeatureModel {

    private List<AppFeatureProperty> appFeaturePropertyList;

    public AppFeatureModel(){

    }

    public List<AppFeatureProperty> getAppFeaturePropertyList() {
        return appFeaturePropertyList;
    }

    public void setAppFeaturePropertyList(List<AppFeatureProperty> appFeaturePropertyList) {
        this.appFeaturePropertyList = appFeaturePropertyList;
    }



}
