package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * POSTs form parameters (UTF-8, url-encoded) on a fixed pool of threads and parses the JSON answer.
 * The listener runs on the thread that created this object.
 */
public class JSONHttpRequest {
	private Handler mHandler;
	private ExecutorService mThreads;

	public JSONHttpRequest(Activity activity, int nThreads) {
		mHandler = new Handler(Looper.myLooper());
		mThreads = Executors.newFixedThreadPool(nThreads);
	}

	public JSONHttpRequestStub request(final String url, final List<NameValuePair> params, JSONHttpRequestListener listener, Object userData) {
		final JSONHttpRequestStub stub = new JSONHttpRequestStub();
		stub.mListener = listener;
		stub.mUserData = userData;
		mThreads.execute(new Runnable() {
			public void run() {
				if (stub.mFinished)
					return;
				final int code = post(stub, url, params);
				mHandler.post(new Runnable() {
					public void run() {
						if (stub.mFinished)
							return;
						stub.mFinished = true;
						if (code == 0)
							stub.mListener.OnJSONRequestDone(stub);
						else
							stub.mListener.OnJSONRequestError(stub, code);
					}
				});
			}
		});
		return stub;
	}

	/** OnJSONRequestCancel comes at once when called on the listener's thread, else posted there. */
	public void cancel(final JSONHttpRequestStub stub) {
		Runnable done = new Runnable() {
			public void run() {
				if (stub.mFinished)
					return;
				stub.mFinished = true;
				stub.mListener.OnJSONRequestCancel(stub);
			}
		};
		if (Looper.myLooper() == mHandler.getLooper())
			done.run();
		else
			mHandler.post(done);
	}

	// 0 on success; else the HTTP status when it is not 2xx, or -1 for an I/O or JSON parse failure.
	private int post(JSONHttpRequestStub stub, String url, List<NameValuePair> params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(URLEncodedUtils.format(params, "UTF-8").getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			if (code / 100 != 2)
				return code;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1; )
				data.write(buf, 0, n);
			in.close();
			String text = data.toString("UTF-8").trim();
			if (text.startsWith("{"))
				stub.mJSONObject = new JSONObject(text);
			else if (text.startsWith("["))
				stub.mJSONArray = new JSONArray(text);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}
}
