package com.facebook;

import android.content.Context;

// Stand-in for the Facebook SDK's FacebookSdk: sdkInitialize only records the context.
public final class FacebookSdk {
	private static Context sContext;

	public static void sdkInitialize(Context context) {
		sContext = context;
	}
}
