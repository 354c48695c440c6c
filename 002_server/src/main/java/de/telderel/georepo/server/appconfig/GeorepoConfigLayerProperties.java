package de.telderel.georepo.server.appconfig;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import java.util.LinkedHashMap;
import java.util.Map;

/** A feature property of an app layer. */
public class GeorepoConfigLayerProperties {

	private String name;
	private String label;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}

	/** Entries the class does not name are kept as they come, so the stored JSON reads back whole. */
	private Map<String, Object> other = new LinkedHashMap<>();

	@JsonAnyGetter
	public Map<String, Object> getOther() {
		return other;
	}
	@JsonAnySetter
	public void setOther(String key, Object value) {
		other.put(key, value);
	}
}
