/*
 * Imitates the Facebook sign-in manager. The chosen login behavior is stored but never read,
 * whereas the SDK's LoginManager uses it to pick how sign-in runs.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

// Stand-in for the Facebook SDK's LoginManager. logInWithReadPermissions starts the sign-in screen:
// startActivityForResult(new Intent("com.facebook.stub.LOGIN") with String-ArrayList extra "permissions",
// 64206); its result goes through CallbackManager.onActivityResult. logOut() clears the current token.
public class LoginManager {
	public static final String ACTION_LOGIN = "com.facebook.stub.LOGIN";
	private static LoginManager sInstance;
	private LoginBehavior mLoginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

	public static synchronized LoginManager getInstance() {
		if (sInstance == null) sInstance = new LoginManager();
		return sInstance;
	}

	public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
		mLoginBehavior = loginBehavior;
		return this;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		callbackManager.setLoginCallback(callback);
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Intent intent = new Intent(ACTION_LOGIN);
		intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
		activity.startActivityForResult(intent, CallbackManager.LOGIN_REQUEST_CODE);
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
