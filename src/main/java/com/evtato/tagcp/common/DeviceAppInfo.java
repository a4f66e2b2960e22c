/*
 * Returns the device's ANDROID_ID, first giving Util the context for SDK logging.
 */
package com.evtato.tagcp.common;

import android.content.Context;
import android.provider.Settings;

public class DeviceAppInfo 
{
	public static String getAndroidId(Context context)
	{
		Util.setContext(context);
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
