/*
 * Stand-in for the maker's service library, which is not to be fetched: an ErrorResponse that
 * carries only a reason, for failures that have no HTTP response behind them.
 */
package com.zendesk.service;

import java.util.Collections;
import java.util.List;

public class ErrorResponseAdapter implements ErrorResponse {
	private final String reason;

	public ErrorResponseAdapter(String reason) {
		this.reason = reason;
	}

	@Override
	public boolean isNetworkError() {
		return false;
	}

	@Override
	public boolean isConversionError() {
		return false;
	}

	@Override
	public boolean isHttpError() {
		return false;
	}

	@Override
	public String getReason() {
		return reason;
	}

	@Override
	public int getStatus() {
		return -1;
	}

	@Override
	public String getUrl() {
		return "";
	}

	@Override
	public String getResponseBody() {
		return "";
	}

	@Override
	public String getResponseBodyType() {
		return "";
	}

	@Override
	public List<Header> getResponseHeaders() {
		return Collections.emptyList();
	}
}
