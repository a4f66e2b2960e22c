package com.google.android.gms.auth.api.signin;

// Stand-in for Play services' GoogleSignInAccount: the signed-in account's id and email.
public class GoogleSignInAccount {
	private final String mId, mEmail;

	GoogleSignInAccount(String id, String email) {
		mId = id;
		mEmail = email;
	}

	public String getId() {
		return mId;
	}

	public String getEmail() {
		return mEmail;
	}
}
