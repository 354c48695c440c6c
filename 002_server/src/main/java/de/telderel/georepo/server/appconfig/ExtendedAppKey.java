/*
 * Holds the data of one application key: the key and its alias, a reference to a template key, the
 * organisation and postal address of the key's user, the same set of fields for the providing
 * organisation, and two timestamps. Every field is a String kept exactly as passed to its setter,
 * with no parsing or validation. The class has no behaviour beyond its getters and setters, and
 * Jackson reads and writes it through those accessors.
 */
package de.telderel.georepo.server.appconfig;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Jackson leaves out every property whose value is null when writing JSON, so a key with only
 * appKey and alias set serializes to just those two properties; setting a field back to null
 * removes it from the output again.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExtendedAppKey {
	/*
	 * The APP Key .. 
	 */
	private String appKey;
	
	/*
	 * alias name
	 */
	private String alias;
	
	/*
	 * Import some information entries from an existing template key ..
	 */
	private String templateKey;
	
	/*
	 * user information organisation fields
	 */
	private String organisation;
	/**
	 * The address is split into five separate strings; street number and postcode are strings too,
	 * so values such as 12a or a leading zero stay unchanged.
	 */
	private String addressStreet;
	private String addressStreetnumber;
	private String addressPostcode;
	private String addressCity;
	private String addressCountry;
	
	/*
	 * Provider Organisation information
	 */
	private String providerOrganisation;
	/**
	 * These six fields mirror the user's organisation and address fields one for one but describe
	 * the provider side; nothing in this class copies values between the two sets.
	 */
	private String providerAddressStreet;
	private String providerAddressStreetnumber;
	private String providerAddressPostcode;
	private String providerAddressCity;
	private String providerAddressCountry;
	
	/*
	 * timestamp for the metadata information
	 */
	private String createdAt;
	
	/*
	 * timestamp for the metadata information
	 */
	private String activatedAt;

	public String getTemplateKey() {
		return templateKey;
	}
	public void setTemplateKey(String templateKey) {
		this.templateKey = templateKey;
	}
	public String getOrganisation() {
		return organisation;
	}
	public void setOrganisation(String organisation) {
		this.organisation = organisation;
	}
	public String getAddressStreet() {
		return addressStreet;
	}
	public void setAddressStreet(String addressStreet) {
		this.addressStreet = addressStreet;
	}
	public String getAddressStreetnumber() {
		return addressStreetnumber;
	}
	public void setAddressStreetnumber(String addressStreetnumber) {
		this.addressStreetnumber = addressStreetnumber;
	}
	public String getAddressPostcode() {
		return addressPostcode;
	}
	public void setAddressPostcode(String addressPostcode) {
		this.addressPostcode = addressPostcode;
	}
	public String getAddressCity() {
		return addressCity;
	}
	public void setAddressCity(String addressCity) {
		this.addressCity = addressCity;
	}
	public String getAddressCountry() {
		return addressCountry;
	}
	public void setAddressCountry(String addressCountry) {
		this.addressCountry = addressCountry;
	}
	public String getAppKey() {
		return appKey;
	}
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	/**
	 * The timestamps are stored as plain text, so their format and time zone are whatever the
	 * caller wrote; this class neither parses nor compares them.
	 */
	public String getCreatedAt() {
		return createdAt;
	}
	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}
	public String getActivatedAt() {
		return activatedAt;
	}
	public void setActivatedAt(String activatedAt) {
		this.activatedAt = activatedAt;
	}
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getProviderOrganisation() {
		return providerOrganisation;
	}
	public void setProviderOrganisation(String providerOrganisation) {
		this.providerOrganisation = providerOrganisation;
	}
	public String getProviderAddressStreet() {
		return providerAddressStreet;
	}
	public void setProviderAddressStreet(String providerAddressStreet) {
		this.providerAddressStreet = providerAddressStreet;
	}
	public String getProviderAddressStreetnumber() {
		return providerAddressStreetnumber;
	}
	public void setProviderAddressStreetnumber(String providerAddressStreetnumber) {
		this.providerAddressStreetnumber = providerAddressStreetnumber;
	}
	public String getProviderAddressPostcode() {
		return providerAddressPostcode;
	}
	public void setProviderAddressPostcode(String providerAddressPostcode) {
		this.providerAddressPostcode = providerAddressPostcode;
	}
	public String getProviderAddressCity() {
		return providerAddressCity;
	}
	public void setProviderAddressCity(String providerAddressCity) {
		this.providerAddressCity = providerAddressCity;
	}
	public String getProviderAddressCountry() {
		return providerAddressCountry;
	}
	public void setProviderAddressCountry(String providerAddressCountry) {
		this.providerAddressCountry = providerAddressCountry;
	}

}
