/*
 * Stand-in for the maker's service library, which is not to be fetched: the result of one
 * asynchronous call, either a value or an error.
 */
package com.zendesk.service;

public interface ZendeskCallback<T> {
	void onSuccess(T result);

	void onError(ErrorResponse error);
}
