package de.telderel.georepo.server.tools;

import de.telderel.commons.dto.RegistrationLanguage;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Texts of the mails in the user's language, read from translations.properties (UTF-8) beside this class: the key
 * KEY.de or KEY.en holds a String.format pattern for the given arguments. A missing language falls back to German.
 */
public class Translator {

	private static final Properties texts = new Properties();

	static {
		try (Reader r = new InputStreamReader(Translator.class.getResourceAsStream("translations.properties"),
				StandardCharsets.UTF_8)) {
			texts.load(r);
		} catch (IOException e) {
			throw new IllegalStateException("Could not read translations.properties.", e);
		}
	}

	public String translate(String key, RegistrationLanguage language, Object... args) {
		String lang = (language == null ? RegistrationLanguage.DE : language).name().toLowerCase();
		String text = texts.getProperty(key + "." + lang, texts.getProperty(key + ".de"));
		if (text == null) {
			throw new IllegalArgumentException("No text for " + key + ".");
		}
		return String.format(text, args);
	}
}
