package de.telderel.georepo.server.layer;

/** Name and data type of a column of a layer table. */
public class ColumnProperties {

	private String name;
	private String type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
