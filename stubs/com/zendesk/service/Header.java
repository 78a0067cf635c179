/*
 * Stand-in for the maker's service library, which is not to be fetched: one HTTP response header.
 */
package com.zendesk.service;

public class Header {
	private final String name;
	private final String value;

	public Header(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
