package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

// Stand-in for Play services' ConnectionResult: an error code and, when the user can fix it, a resolution
// (a PendingIntent that startResolutionForResult starts). getErrorMessage() is the code's name.
public class ConnectionResult {
	public static final int SUCCESS = 0, SERVICE_MISSING = 1;
	private static final String[] NAMES = {"SUCCESS", "SERVICE_MISSING", "SERVICE_VERSION_UPDATE_REQUIRED",
			"SERVICE_DISABLED", "SIGN_IN_REQUIRED", "INVALID_ACCOUNT", "RESOLUTION_REQUIRED", "NETWORK_ERROR",
			"INTERNAL_ERROR"};
	private final int mErrorCode;
	private final PendingIntent mResolution;

	public ConnectionResult(int errorCode) {
		this(errorCode, null);
	}

	public ConnectionResult(int errorCode, PendingIntent resolution) {
		mErrorCode = errorCode;
		mResolution = resolution;
	}

	public boolean hasResolution() {
		return mErrorCode != SUCCESS && mResolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (hasResolution()) activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorCode >= 0 && mErrorCode < NAMES.length ? NAMES[mErrorCode] : "UNKNOWN_ERROR_CODE(" + mErrorCode + ")";
	}
}
