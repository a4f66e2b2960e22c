package com.pushwoosh.fragment;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

// Stand-in for the Pushwoosh SDK's PushFragment (push): each call is logged with its arguments.
public class PushFragment {
	private static final String TAG = "PushFragment";

	public static void init(FragmentActivity activity) {
		Log.d(TAG, "init(" + activity + ")");
	}

	public static void onNewIntent(FragmentActivity activity, Intent intent) {
		Log.d(TAG, "onNewIntent(" + activity + ", " + intent + ")");
	}
}
