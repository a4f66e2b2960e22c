package com.evtato.tagcp.common;

import android.util.Log;

/** SDK log: each line goes to the Android log and to the SDK's log file (see Util). */
public class LOG 
{
	private static final String TAG = "TAGCP";
	
	public static void debug(String msg)
	{
		Log.d(TAG, msg);
		Util.writeLog(msg);
	}
	
	public static void debug(String fmt, Object... args)
	{
		debug(String.format(fmt, args));
	}
}
