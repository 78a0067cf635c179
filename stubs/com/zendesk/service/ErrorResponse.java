/*
 * Stand-in for the maker's service library, which is not to be fetched: the error that a failed
 * request or socket reports, with the members that this project implements.
 */
package com.zendesk.service;

import java.util.List;

public interface ErrorResponse {
	boolean isNetworkError();

	boolean isConversionError();

	boolean isHttpError();

	String getReason();

	int getStatus();

	String getUrl();

	String getResponseBody();

	String getResponseBodyType();

	List<Header> getResponseHeaders();
}
