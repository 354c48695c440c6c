/*
 * Holds a layer's feature type name, title and geometry type as three nullable strings with plain
 * accessors; geometryType is text, not a geometry object, and nothing checks its values.
 */
package de.telderel.georepo.server.dto;

/** A layer's feature type with its title and geometry type. */
public class FeatureType {

	private String name;
	private String title;
	private String geometryType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getGeometryType() {
		return geometryType;
	}

	public void setGeometryType(String geometryType) {
		this.geometryType = geometryType;
	}
}
