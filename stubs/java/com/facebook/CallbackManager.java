package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.login.LoginResult;

// Stand-in for the Facebook SDK's CallbackManager: turns the sign-in screen's result (request code 64206)
// into the registered callback. RESULT_OK with String extras "access_token", "user_id" (optional "email"):
// that token becomes current, onSuccess(new LoginResult(token)). RESULT_CANCELED: onCancel(). RESULT_OK
// without a token, with an "error" extra, or any other code: onError. Other request codes: returns false.
public class CallbackManager {
	public static final int LOGIN_REQUEST_CODE = 64206;

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	private FacebookCallback<LoginResult> mCallback;

	public void setLoginCallback(FacebookCallback<LoginResult> callback) {
		mCallback = callback;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != LOGIN_REQUEST_CODE) return false;
		String token = data == null ? null : data.getStringExtra("access_token");
		String error = data == null ? null : data.getStringExtra("error");
		if (resultCode == Activity.RESULT_CANCELED) {
			mCallback.onCancel();
		} else if (resultCode != Activity.RESULT_OK || TextUtils.isEmpty(token) || error != null) {
			mCallback.onError(new FacebookException(error != null ? error : "sign-in failed (result " + resultCode + ", no access token)"));
		} else {
			AccessToken accessToken = new AccessToken(token, data.getStringExtra("user_id"), data.getStringExtra("email"));
			AccessToken.setCurrentAccessToken(accessToken);
			mCallback.onSuccess(new LoginResult(accessToken));
		}
		return true;
	}
}
