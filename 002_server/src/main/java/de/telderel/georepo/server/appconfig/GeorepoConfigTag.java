package de.telderel.georepo.server.appconfig;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import java.util.LinkedHashMap;
import java.util.Map;

/** A tag entry of an app layer. */
public class GeorepoConfigTag {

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
