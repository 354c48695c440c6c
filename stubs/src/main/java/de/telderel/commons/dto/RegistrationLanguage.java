// Stand-in for the maker's library de.telderel.commons (not available): the languages a user can register with.
package de.telderel.commons.dto;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum RegistrationLanguage {
    DE, EN;

    /** "de"/"en" in any case; anything else (or null) gives DE, the default of georepo_auth.users.language. */
    @JsonCreator
    public static RegistrationLanguage getRegistrationLanguage(String language) {
        return language != null && language.trim().equalsIgnoreCase("en") ? EN : DE;
    }
}
