/*
 * Stand-in for the maker's utility library, which is not to be fetched: the collection helper that
 * this project calls.
 */
package com.zendesk.util;

import java.util.Collections;
import java.util.List;

public final class CollectionUtils {
	private CollectionUtils() {
	}

	/**
	 * Returns the list itself, or an empty list for null.
	 */
	public static <T> List<T> ensureEmpty(List<T> list) {
		return list != null ? list : Collections.<T>emptyList();
	}
}
