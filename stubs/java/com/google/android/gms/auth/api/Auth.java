package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

// Stand-in for Play services' Auth: the sign-in API value and the sign-in entry points.
public final class Auth {
	public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<GoogleSignInOptions>();
	public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
