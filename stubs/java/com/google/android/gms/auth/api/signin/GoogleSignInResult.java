package com.google.android.gms.auth.api.signin;

// Stand-in for Play services' GoogleSignInResult: successful when it holds an account.
public class GoogleSignInResult {
	private final GoogleSignInAccount mAccount;

	GoogleSignInResult(GoogleSignInAccount account) {
		mAccount = account;
	}

	public boolean isSuccess() {
		return mAccount != null;
	}

	public GoogleSignInAccount getSignInAccount() {
		return mAccount;
	}
}
