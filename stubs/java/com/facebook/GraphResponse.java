package com.facebook;

// Stand-in for the Facebook SDK's GraphResponse: getError() is null on success.
public class GraphResponse {
	private final FacebookRequestError mError;

	GraphResponse(FacebookRequestError error) {
		mError = error;
	}

	public FacebookRequestError getError() {
		return mError;
	}
}
