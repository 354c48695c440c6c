package de.telderel.georepo.server.dto;

/**
 * One entry of GeoServer's featuretypes.json response: the feature type's name and its REST link.
 */
public class GeoserverFeatureType {

	private String name;
	private String href;
	private String description;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
