/*
 * Bean carrying one app key's data: identity and naming, organisation and postal address, creator
 * and timestamps, and mail settings. Each property is a nullable reference whose getter and setter
 * store and return it unchanged, with no validation. Because of the NON_NULL rule, any property
 * left unset is dropped from the serialized JSON instead of appearing as null.
 */
package de.telderel.georepo.server.appconfig;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Information about an app.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppKey {

	/**
	 * Identity and naming values are plain text; templateKey is only stored here, and nothing in
	 * this class resolves it to another key.
	 */
	private String appKey;
	private String title;
	private String alias;
	private String templateKey;
	
	/**
	 * The address is kept as separate strings, and no combined form is built or checked. Postcode
	 * and street number stay text, so leading zeros or letters survive.
	 */
	private String organisation;
	private String ownerName;
	private String addressStreet;
	private String addressStreetnumber;
	private String addressPostcode;
	private String addressCity;
	private String addressCountry;
	
	/**
	 * Boxed so an unknown creator can stay null and be omitted, rather than defaulting to 0. The
	 * timestamps below are text and are never parsed here.
	 */
	private Integer createdBy;
	/**
	 * The date and time when the appkey was created.
	 */
	private String createdAt;
	/**
	 * The date when the appkey was activated.
	 */
	private String activatedAt;
	
	/**
	 * The mail settings are ordinary properties, so each non-null one, the password included, is
	 * written to any JSON made from this object.
	 */
	private String mailingHost;
	private String mailingUser;
	private String mailingPw;
	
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
	public String getOwnerName() {
		return ownerName;
	}
	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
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
	public Integer getCreatedBy() {
		return createdBy;
	}
	public void setCreatedBy(Integer createdBy) {
		this.createdBy = createdBy;
	}
	public String getMailingHost() {
		return mailingHost;
	}
	public void setMailingHost(String mailingHost) {
		this.mailingHost = mailingHost;
	}
	public String getMailingUser() {
		return mailingUser;
	}
	public void setMailingUser(String mailingUser) {
		this.mailingUser = mailingUser;
	}
	public String getMailingPw() {
		return mailingPw;
	}
	public void setMailingPw(String mailingPw) {
		this.mailingPw = mailingPw;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	
	
}
