package com.igaworks.adbrix;

import android.util.Log;

// Stand-in for the IGAWorks adbrix SDK's IgawAdbrix (ad tracking events): each call is logged with its arguments.
public class IgawAdbrix {
	private static final String TAG = "IgawAdbrix";

	public static void firstTimeExperience(String name) {
		Log.d(TAG, "firstTimeExperience(" + name + ")");
	}

	public static void buy(String name) {
		Log.d(TAG, "buy(" + name + ")");
	}

	public static void retention(String name) {
		Log.d(TAG, "retention(" + name + ")");
	}
}
