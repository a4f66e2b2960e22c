package com.igaworks;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

// Stand-in for the IGAWorks SDK's IgawCommon (ad tracking sessions): each call is logged with its arguments.
public class IgawCommon {
	private static final String TAG = "IgawCommon";

	public static void startApplication(Context context) {
		Log.d(TAG, "startApplication(" + context + ")");
	}

	public static void startSession(Activity activity) {
		Log.d(TAG, "startSession(" + activity + ")");
	}

	public static void endSession() {
		Log.d(TAG, "endSession()");
	}
}
