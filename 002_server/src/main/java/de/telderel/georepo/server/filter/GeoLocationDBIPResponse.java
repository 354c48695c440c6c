package de.telderel.georepo.server.filter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The part of db-ip's answer (api.db-ip.com/v2/free/&lt;ip&gt;) that the access log keeps.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeoLocationDBIPResponse {

	private String countryName;
	private String city;

	public String getCountryName() {
		return countryName;
	}
	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
}
