/*
 * Each call starts a new thread that POSTs the JSON as UTF-8 and reads the whole response. A
 * main-looper Handler then hands the listener either the text or a failure. Every exception,
 * including HTTP error codes that make getInputStream throw, ends in failNetwork.
 */
package com.evtato.tagcp.network;

import android.os.Handler;
import android.os.Looper;

import com.evtato.tagcp.common.LOG;
import com.evtato.tagcp.common.Util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** POSTs a JSON request on its own thread and answers the listener on the main thread with the response text. */
public class CpNetwork 
{
	public static void post(final String postURL, final JSONObject json, 
							final CpNetworkInterface.CpNetworkStatus requestCode, final CpNetworkInterface listener)
	{
		LOG.debug(">> CpNetwork.post " + postURL);
		LOG.debug("++ json.toString() : " + json.toString());
		// The handler is bound to the main looper, so post can be called from any thread and the
		// callbacks still run on the main thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				String data = null;
				try 
				{
					HttpURLConnection conn = (HttpURLConnection) new URL(postURL).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					// The connect and read timeouts are 10 seconds each.
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
					OutputStream os = conn.getOutputStream();
					os.write(json.toString().getBytes("UTF-8"));
					os.close();
					InputStream in = conn.getInputStream();
					data = Util.read(in);
					in.close();
					conn.disconnect();
					LOG.debug("++ RESPONSE : " + data);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					LOG.debug("++ result : " + e.toString());
				}
				
				// A final copy is needed so the inner Runnable can read the result.
				final String result = data;
				handler.post(new Runnable() 
				{
					@Override
					public void run() 
					{
						// Only null counts as failure; an empty body "" still goes to
						// completeNetwork.
						if(null == result)
						{
							listener.failNetwork();
						}
						else
						{
							listener.completeNetwork(requestCode, result);
						}
					}
				});
			}
		}, "Thread-TAGCP").start();
	}
}
