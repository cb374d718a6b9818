/*
 * Thin wrappers over commons-lang3 that clean up text taken from feeds, plus transliterate, which
 * builds CSS class names from section names.
 */
package com.belrarix.newsApp.utils;

import java.util.Locale;

/**
 * Text helpers over commons-lang3. Every method returns null for null. "Spaces" are all
 * whitespace characters, so the newlines and tabs that feeds put around element text go too.
 */
public class StringUtils {

	/** "\n\t\tTitle " gives "Title ". */
	public static String removeInitialSpaces(String str) {
		return org.apache.commons.lang3.StringUtils.stripStart(str, null);
	}

	/** " Title\n" gives " Title". */
	public static String removeFinalSpaces(String str) {
		return org.apache.commons.lang3.StringUtils.stripEnd(str, null);
	}

	/** "\n http://a/b \t" gives "http://a/b". */
	public static String removeInitialAndFinalSpaces(String str) {
		return org.apache.commons.lang3.StringUtils.strip(str);
	}

	/** "lunes, 3 de marzo" gives "Lunes, 3 de marzo". */
	public static String capitalizeFirstLetter(String str) {
		return org.apache.commons.lang3.StringUtils.capitalize(str);
	}

	/**
	 * Makes a name usable as a CSS class name: accents are dropped, letters are lower-cased and
	 * every run of other characters becomes one "-". A name that would start with a digit gets a
	 * leading "_". For example "Política Nacional" gives "politica-nacional" and "24 Horas" gives
	 * "_24-horas".
	 */
	public static String transliterate(String str) {
		if (str == null) {
			return null;
		}
		// Locale.ENGLISH keeps "I" becoming "i"; under a Turkish default locale it would become a
		// dotless i, which the next step would turn into "-".
		String result = org.apache.commons.lang3.StringUtils.stripAccents(str).toLowerCase(Locale.ENGLISH);
		// Digits, "_" and "-" survive; each run of anything else, such as spaces or punctuation,
		// becomes one hyphen.
		result = result.replaceAll("[^a-z0-9_-]+", "-");
		// Trims hyphens left by leading or trailing punctuation: "¡Última hora!" becomes
		// "-ultima-hora-" and then "ultima-hora".
		result = org.apache.commons.lang3.StringUtils.strip(result, "-");
		// A name made only of removed characters ends up empty and is returned as "" without a
		// prefix.
		if (result.length() > 0 && Character.isDigit(result.charAt(0))) {
			result = "_" + result;
		}
		return result;
	}
}
