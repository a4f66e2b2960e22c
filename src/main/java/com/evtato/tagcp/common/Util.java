package com.evtato.tagcp.common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The SDK's log, kept in <filesDir>/tagcp_log.txt. LOG writes there once a context is known:
 * every SDK call that gets a Context (Util, InternalStorage, DeviceAppInfo) keeps its application
 * context here; lines logged before that go to the Android log only.
 */
public class Util 
{
	private static final String LOG_FILE = "tagcp_log.txt";
	private static Context sContext = null;
	
	public static void setContext(Context context)
	{
		sContext = context.getApplicationContext();
	}
	
	public static Context getContext()
	{
		return sContext;
	}
	
	public static String getLog(Context context)
	{
		String log = InternalStorage.readFile(context, LOG_FILE);
		return (log != null) ? log : "";
	}
	
	public static synchronized void clearLog(Context context)
	{
		setContext(context);
		context.deleteFile(LOG_FILE);
	}
	
	static synchronized void writeLog(String msg)
	{
		if(null == sContext)
		{
			return;
		}
		try 
		{
			InternalStorage.writeFile(sContext, LOG_FILE, msg + "\n", true);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	public static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while((n = in.read(buf)) > 0)
		{
			out.write(buf, 0, n);
		}
		return out.toString("UTF-8");
	}
}
