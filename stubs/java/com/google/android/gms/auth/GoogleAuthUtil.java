package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

// Stand-in for Play services' GoogleAuthUtil: this device has no token service, so getToken always
// throws GoogleAuthException.
public final class GoogleAuthUtil {
	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		throw new GoogleAuthException("no token service for " + accountName + " (" + scope + ")");
	}
}
