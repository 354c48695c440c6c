package de.telderel.georepo.server.db;

/**
 * Country and region last logged for an ip address.
 */
public class GeolocationEntry {

	private String country;
	private String region;

	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getRegion() {
		return region;
	}
	public void setRegion(String region) {
		this.region = region;
	}
}
