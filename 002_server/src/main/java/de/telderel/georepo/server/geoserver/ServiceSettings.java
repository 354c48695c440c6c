package de.telderel.georepo.server.geoserver;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The settings of a workspace's WFS or WMS service as GeoServer's JSON carries them ("abstrct" is GeoServer's
 * spelling). Values left null are not changed by GeoServer; other keys of GeoServer's JSON are ignored on reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceSettings {

	private Boolean enabled;
	private String title;
	private String abstrct;
	private String accessConstraints;
	private String maintainer;
	private Keywords keywords;
	private String fees;
	private String onlineResource;

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAbstrct() {
		return abstrct;
	}

	public void setAbstrct(String abstrct) {
		this.abstrct = abstrct;
	}

	public String getAccessConstraints() {
		return accessConstraints;
	}

	public void setAccessConstraints(String accessConstraints) {
		this.accessConstraints = accessConstraints;
	}

	public String getMaintainer() {
		return maintainer;
	}

	public void setMaintainer(String maintainer) {
		this.maintainer = maintainer;
	}

	public String getFees() {
		return fees;
	}

	public void setFees(String fees) {
		this.fees = fees;
	}

	public String getOnlineResource() {
		return onlineResource;
	}

	public void setOnlineResource(String onlineResource) {
		this.onlineResource = onlineResource;
	}

	public Keywords getKeywords() {
		return keywords;
	}

	public void setKeywords(Keywords keywords) {
		this.keywords = keywords;
	}
}
