package com.evtato.tagcp.common;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** Files of the SDK in the app's files dir: the install referrer, the promotion list cache, the notice id. */
public class InternalStorage 
{
	private static final String REFERRER_FILE = "tagcp_referrer.dat";
	private static final String CACHE_FILE = "tagcp_promotion.json";
	private static final String NOTICE_FILE = "tagcp_notice.dat";
	
	public static String getReferrer(Context context)
	{
		return readFile(context, REFERRER_FILE);
	}
	
	public static void setReferrer(Context context, String referrer) throws FileNotFoundException, IOException
	{
		writeFile(context, REFERRER_FILE, referrer, false);
	}
	
	// the cached promotion list (a JSON array text), null when none
	public static String getCacheFile(Context context)
	{
		return readFile(context, CACHE_FILE);
	}
	
	public static void setCacheFile(Context context, String json) throws IOException
	{
		writeFile(context, CACHE_FILE, json, false);
	}
	
	public static String getNoticeID(Context context)
	{
		return readFile(context, NOTICE_FILE);
	}
	
	public static void setNoticeID(Context context, String noticeID) throws IOException
	{
		writeFile(context, NOTICE_FILE, noticeID, false);
	}
	
	// null when the file does not exist
	static String readFile(Context context, String name)
	{
		Util.setContext(context);
		try 
		{
			FileInputStream in = context.openFileInput(name);
			try 
			{
				return Util.read(in);
			} 
			finally 
			{
				in.close();
			}
		} 
		catch (IOException e) 
		{
			return null;
		}
	}
	
	public static void writeFile(Context context, String name, String text, boolean append) throws IOException
	{
		Util.setContext(context);
		FileOutputStream out = context.openFileOutput(name, append ? Context.MODE_APPEND : Context.MODE_PRIVATE);
		try 
		{
			out.write(text.getBytes("UTF-8"));
		} 
		finally 
		{
			out.close();
		}
	}
}
