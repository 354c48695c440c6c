/*
 * Extends the shared comment/weblink/bibliography base with the entry's text, and Jackson leaves
 * null properties out of its JSON.
 */
package de.telderel.georepo.server.api.comments;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Bibliography extends CommentOrWeblinkOrBib {

	private String bibliography;

	public String getBibliography() {
		return bibliography;
	}

	public void setBibliography(String bibliography) {
		this.bibliography = bibliography;
	}

}
