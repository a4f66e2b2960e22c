package com.google.android.gms.common.api;

// Stand-in for Play services' Status: successful when the status code is SUCCESS (0).
public final class Status {
	public static final int SUCCESS = 0;
	private final int mStatusCode;

	public Status(int statusCode) {
		mStatusCode = statusCode;
	}

	public boolean isSuccess() {
		return mStatusCode == SUCCESS;
	}
}
