/*
 * A request the server answered with an error: an unsuccessful HTTP status, or GraphQL errors.
 */
package com.daltetra;

import retrofit2.Response;

public class ApiRequestException extends RuntimeException {
	private final int mStatus;

	public ApiRequestException(Response<?> response) {
		this(response.code(), "HTTP " + response.code() + " " + response.message());
	}

	public ApiRequestException(int status, String message) {
		super(message);
		mStatus = status;
	}

	/** @return the HTTP status of the answer. */
	public int getStatus() {
		return mStatus;
	}
}
