/*
 * Joins protocol fields with a pipe, placing one separator between each pair of fields.
 */
package com.galdaro.mas.android.library.v3.model.utils;

/**
 * Joins the fields of an events message.
 */
public class MASStringJoiner {

	/** Field separator of the events protocol. */
	public static final String SEPARATOR = "|";

	/**
	 * Joins the strings with SEPARATOR. A null element gives an empty field, so every field keeps
	 * its position.
	 */
	public static String joinStrings(String... strings) {
		StringBuilder builder = new StringBuilder();
		// The separator goes before every field except the first; ("a", null, "b") gives "a||b",
		// and ("x") gives "x".
		for (int i = 0; i < strings.length; i++) {
			if (i > 0) {
				builder.append(SEPARATOR);
			}
			if (strings[i] != null) {
				builder.append(strings[i]);
			}
		}
		return builder.toString();
	}
}
