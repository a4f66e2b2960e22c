/*
 * Activity that builds a JSMainPlatform in onCreate from the DEBUG and PAYCENTER_URL properties.
 * It logs start, resume, stop, restart and pause and forwards them to the platform, frees the
 * platform in onDestroy and calls its exit whenever finish is called.
 */
package com.zennobex.android.IGAPlatform;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zennobex.android.jgxcore.SimpleActivity;

public class JSMainActivity extends SimpleActivity {
    JSMainPlatform myJSPlatform = null;
	boolean Debug = false;
	private final String TAG = "gamevendor";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("","===JSMainActivityonCreate");
        String sucdebug = mMainApp.getProperty("DEBUG");
        // Only the exact string "true" enables Debug.
        if (!TextUtils.isEmpty(sucdebug)) {
            if (sucdebug.equals("true")) {
                Debug = true;
            }
        }
        myJSPlatform = new JSMainPlatform(this, Debug,
                mMainApp.getProperty("PAYCENTER_URL"));
	}

	@Override
	public void onStart() {
        super.onStart();
		Log.d(TAG, "===JSMainActivity///onStart");
        myJSPlatform.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "===JSMainActivity///onResume");
        myJSPlatform.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "===JSMainActivity///onStop");
        myJSPlatform.onStop();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.d(TAG, "===JSMainActivity///onRestart");
        myJSPlatform.onRestart();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "===JSMainActivity///onPause");
        myJSPlatform.onPause();
	}

	@Override
	public void onDestroy() {
        // Unlike the other callbacks, the platform is handled before the superclass call here.
        myJSPlatform.free();

		super.onDestroy();

	}

	@Override
	public void finish() {
        // Runs on every finish call, before the superclass finishes the activity.
        myJSPlatform.exit();
		super.finish();
	}

	/**
	 * The empty body means new intents reach neither the superclass nor the platform.
	 */
	@Override
	public void onNewIntent(Intent intent) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

}
