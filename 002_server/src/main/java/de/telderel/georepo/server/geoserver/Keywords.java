/*
 * Keeps a keyword list whose JSON property name is "string" through the annotated getter.
 */
package de.telderel.georepo.server.geoserver;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Keywords {
	private List<String> keywords;

    @JsonProperty("string")
    public List<String> getString() {
		return keywords;
	}

	public void setString(List<String> string) {
		this.keywords = string;
	}
}
