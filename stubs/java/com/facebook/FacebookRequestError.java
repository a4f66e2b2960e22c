package com.facebook;

// Stand-in for the Facebook SDK's FacebookRequestError: why a graph request failed.
public final class FacebookRequestError {
	private final String mMessage;

	FacebookRequestError(String message) {
		mMessage = message;
	}

	public String getErrorMessage() {
		return mMessage;
	}
}
