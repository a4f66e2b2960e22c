package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

// Stand-in for Google's BaseGameUtils sample helper: resolveConnectionFailure starts the result's
// resolution for requestCode and returns true; with no resolution (or if starting it fails) it logs and returns false.
public class BaseGameUtils {
	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result, int requestCode, String fallbackErrorMessage) {
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(activity, requestCode);
				return true;
			} catch (IntentSender.SendIntentException e) {
				Log.w("BaseGameUtils", "resolution failed: " + e);
				return false;
			}
		}
		Log.w("BaseGameUtils", fallbackErrorMessage + " (" + result.getErrorMessage() + ")");
		return false;
	}
}
