package de.telderel.georepo.server.dto;

/**
 * One entry of the datastores.json response: the data store's name and its REST link.
 */
public class DataStore {

	private String name;
	private String href;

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

}
