package com.telnodor.tagloginsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.telnodor.jsg.R;

/**
 * Agreement screen. Login mode: the user picks Facebook, Google or guest, and the caller gets
 * RESULT_OK with "loginType", "id", "email" and "token", or RESULT_CANCELED. With the boolean extra
 * "Logout" it signs out of the provider last used and answers RESULT_OK with "logoutType".
 */
public class TAGAgreementActivity extends Activity {

	private static final int RC_FACEBOOK = 1;
	private static final int RC_GOOGLE = 2;
	// Default SharedPreferences key naming the provider of the current sign-in.
	private static final String PROVIDER = "tag_login_provider";

	private SharedPreferences pref;
	private boolean logout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		logout = getIntent().getBooleanExtra("Logout", false);
		if (!logout) {
			setContentView(R.layout.tag_agreement);
			return;
		}
		String provider = pref.getString(PROVIDER, "guest");
		if (provider.equals("Facebook"))
			start(TAGFLoginActivity.class, RC_FACEBOOK, "logout", null);
		else if (provider.equals("Google"))
			start(TAGGLoginActivity.class, RC_GOOGLE, "logout", null);
		else
			signedOut("guest");
	}

	public void onClick(View v) {
		if (v.getId() == R.id.tag_facebook) {
			start(TAGFLoginActivity.class, RC_FACEBOOK, "login", null);
		} else if (v.getId() == R.id.tag_google) {
			// TAGGLoginActivity stores "loginType" "google" after a sign-in and "None" after a sign-out.
			boolean known = "google".equals(pref.getString("loginType", "None"));
			start(TAGGLoginActivity.class, RC_GOOGLE, "login", known ? "LOGGEDIN" : "NOTLOGGEDIN");
		} else {
			signedIn("guest", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), null, null);
		}
	}

	private void start(Class<?> cls, int requestCode, String flag, String loginType) {
		Intent intent = new Intent(this, cls);
		intent.putExtra("flag", flag);
		intent.putExtra("tag_login_type", loginType);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String type = requestCode == RC_FACEBOOK ? "Facebook" : "Google";
		if (resultCode != RESULT_OK) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (logout) {
			signedOut(type);
		} else {
			signedIn(type, data.getStringExtra("id"), data.getStringExtra("email"), data.getStringExtra("token"));
		}
	}

	private void signedIn(String type, String id, String email, String token) {
		// A null email (guest) removes the key, so error reports send "NONE".
		pref.edit().putString("tag_loggedin_email", email).putString(PROVIDER, type).commit();
		Intent intent = new Intent();
		intent.putExtra("loginType", type);
		intent.putExtra("id", id);
		intent.putExtra("email", email);
		intent.putExtra("token", token);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void signedOut(String type) {
		pref.edit().remove("tag_loggedin_email").remove(PROVIDER).commit();
		setResult(RESULT_OK, new Intent().putExtra("logoutType", type));
		finish();
	}
}
