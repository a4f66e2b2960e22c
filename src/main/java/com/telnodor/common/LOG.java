package com.telnodor.common;

import android.util.Log;

/** Debug log of the TAG login SDK, under one tag. */
public class LOG {
	private static final String TAG = "TAGLoginSDK";

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}
}
