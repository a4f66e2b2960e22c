package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

// Stand-in for Play services' Google sign-in API. The signed-in account is process-wide, none at first.
// getSignInIntent: new Intent("com.google.android.gms.stub.SIGN_IN") (the account chooser).
// getSignInResultFromIntent: success when the data has a non-empty String extra "id" (and "email"); that
// account becomes the signed-in one; otherwise a failed result. silentSignIn: done at once, successful
// with the signed-in account if any. signOut: clears the account; its callback gets a successful Status.
public class GoogleSignInApi {
	public static final String ACTION_SIGN_IN = "com.google.android.gms.stub.SIGN_IN";
	private static GoogleSignInAccount sAccount;

	public Intent getSignInIntent(GoogleApiClient client) {
		return new Intent(ACTION_SIGN_IN);
	}

	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		String id = data == null ? null : data.getStringExtra("id");
		if (TextUtils.isEmpty(id)) return new GoogleSignInResult(null);
		sAccount = new GoogleSignInAccount(id, data.getStringExtra("email"));
		return new GoogleSignInResult(sAccount);
	}

	public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
		return new OptionalPendingResult<GoogleSignInResult>(new GoogleSignInResult(sAccount));
	}

	public PendingResult<Status> signOut(GoogleApiClient client) {
		sAccount = null;
		return new PendingResult<Status>(new Status(Status.SUCCESS));
	}
}
