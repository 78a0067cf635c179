/*
 * Stand-in for the maker's utility library, which is not to be fetched: the string helpers that
 * this project calls.
 */
package com.zendesk.util;

public final class StringUtils {
	public static final String LINE_SEPARATOR = System.lineSeparator();

	private StringUtils() {
	}

	public static boolean hasLength(String text) {
		return text != null && !text.isEmpty();
	}
}
