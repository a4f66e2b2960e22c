package com.facebook;

// Stand-in for the Facebook SDK's AccessToken: token, user id and (if the sign-in result carried one)
// email. Nobody is signed in at first: getCurrentAccessToken() is null until a sign-in succeeds.
public final class AccessToken {
	private static AccessToken sCurrent;
	private final String mToken;
	final String mUserId, mEmail;

	public AccessToken(String token, String userId, String email) {
		mToken = token;
		mUserId = userId;
		mEmail = email;
	}

	public String getToken() {
		return mToken;
	}

	public static AccessToken getCurrentAccessToken() {
		return sCurrent;
	}

	public static void setCurrentAccessToken(AccessToken token) {
		sCurrent = token;
	}
}
