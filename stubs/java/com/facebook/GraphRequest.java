package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// Stand-in for the Facebook SDK's GraphRequest "me" request. executeAsync posts onCompleted(json, response)
// to the main looper: json holds "id" (the token's user id) and "email" when known; when the token is
// null or not the current one, json is null and response.getError() is non-null. setParameters only keeps the Bundle.
public class GraphRequest {
	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken mToken;
	private final GraphJSONObjectCallback mCallback;
	private Bundle mParameters;

	private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
		mToken = token;
		mCallback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
		return new GraphRequest(token, callback);
	}

	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	public GraphRequestAsyncTask executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mToken == null || mToken != AccessToken.getCurrentAccessToken()) {
					mCallback.onCompleted(null, new GraphResponse(new FacebookRequestError("no valid access token")));
					return;
				}
				Map<String, String> me = new HashMap<String, String>();
				me.put("id", mToken.mUserId);
				if (mToken.mEmail != null) me.put("email", mToken.mEmail);
				mCallback.onCompleted(new JSONObject(me), new GraphResponse(null));
			}
		});
		return new GraphRequestAsyncTask();
	}
}
