// Stand-in for the maker's library de.telderel.commons (not available): a layer name with its last update, as a Jackson bean.
package de.telderel.commons.dto;

public class GeorepoFeatureType {

    private String name;
    private String lastUpdated;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getLastUpdated() { return lastUpdated; }

    public void setLastUpdated(String lastUpdated) { this.lastUpdated = lastUpdated; }
}
