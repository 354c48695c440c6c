/*
 * Holds a workspace's contact details as ten nullable strings, each with a plain getter and setter
 * and no checks or defaults. WorkspaceSettings carries an instance as its contact member, so the
 * values travel inside that wrapper unchanged.
 */
package de.telderel.georepo.server.geoserver;

/**
 * Contact information of a workspace, under the names of GeoServer's contact JSON.
 */
public class Contact {

	/**
	 * address is a single line of text; city, country, postal code and type sit in their own
	 * fields, and nothing here joins them.
	 */
	private String address;
	private String addressCity;
	private String addressCountry;
	private String addressPostalCode;
	private String addressType;
	/**
	 * There are two mail fields, addressElectronicMailAddress and contactEmail; they are
	 * independent, and neither is filled from the other.
	 */
	private String addressElectronicMailAddress;
	private String contactEmail;
	private String contactOrganization;
	private String contactPosition;
	/**
	 * Kept as free text, with no check on its format.
	 */
	private String contactVoice;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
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

	public String getAddressPostalCode() {
		return addressPostalCode;
	}

	public void setAddressPostalCode(String addressPostalCode) {
		this.addressPostalCode = addressPostalCode;
	}

	public String getAddressType() {
		return addressType;
	}

	public void setAddressType(String addressType) {
		this.addressType = addressType;
	}

	public String getAddressElectronicMailAddress() {
		return addressElectronicMailAddress;
	}

	public void setAddressElectronicMailAddress(String addressElectronicMailAddress) {
		this.addressElectronicMailAddress = addressElectronicMailAddress;
	}

	public String getContactEmail() {
		return contactEmail;
	}

	public void setContactEmail(String contactEmail) {
		this.contactEmail = contactEmail;
	}

	public String getContactOrganization() {
		return contactOrganization;
	}

	public void setContactOrganization(String contactOrganization) {
		this.contactOrganization = contactOrganization;
	}

	public String getContactPosition() {
		return contactPosition;
	}

	public void setContactPosition(String contactPosition) {
		this.contactPosition = contactPosition;
	}

	public String getContactVoice() {
		return contactVoice;
	}

	public void setContactVoice(String contactVoice) {
		this.contactVoice = contactVoice;
	}
}
