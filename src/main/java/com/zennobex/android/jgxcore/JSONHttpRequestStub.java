package com.zennobex.android.jgxcore;

import org.json.JSONArray;
import org.json.JSONObject;

/** One JSONHttpRequest: the answer (an object or an array, by its first character) and the caller's data. */
public class JSONHttpRequestStub {
	public JSONObject mJSONObject = null;
	public JSONArray mJSONArray = null;
	public Object mUserData = null;

	JSONHttpRequestListener mListener = null;
	// set on the listener's thread once a callback has been made or cancel(stub) was called
	volatile boolean mFinished = false;
}
