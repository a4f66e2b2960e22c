/*
 * Activity that reads a DEBUG flag and a PAYCENTER_URL property in onCreate and builds a
 * JSMainPlatform from them. It then forwards each lifecycle, configuration, state-saving,
 * new-intent and activity-result callback to that platform, after calling the superclass. The
 * platform exists only once onCreate has run, so every forwarding method depends on that call
 * order.
 */
package com.zennobex.android.IG2Platform;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zennobex.android.jgxcore.SimpleActivity;

public class JSMainActivity extends SimpleActivity {

    JSMainPlatform myJSPlatform = null;
    boolean Debug = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d("","===JSMainActivityonCreate");
        // Only the exact string "true" turns debug on; a missing, empty or differently cased value
        // leaves Debug false.
        String sucdebug = mMainApp.getProperty("DEBUG");
        if (!TextUtils.isEmpty(sucdebug)) {
            if (sucdebug.equals("true")) {
                Debug = true;
            }
        }
        myJSPlatform = new JSMainPlatform(this, Debug,
                mMainApp.getProperty("PAYCENTER_URL"));
    }

    @Override
    public void onResume() {
        super.onResume();
        myJSPlatform.onResume();

    }

    @Override
    public void onRestart() {
        super.onRestart();
        myJSPlatform.onRestart();
    }

    @Override
    public void onPause() {

        super.onPause();
        myJSPlatform.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        myJSPlatform.onStop();
    }

    @Override
    public void onStart() {

        super.onStart();
        myJSPlatform.onStart();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        myJSPlatform.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        myJSPlatform.onSaveInstanceState(outState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        myJSPlatform.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        myJSPlatform.onActivityResult(requestCode, resultCode, data);
    }

    public void onAttach(Activity activity) {
        myJSPlatform.onAttach(activity);
    }

    /**
     * Like onAttach, this only forwards to the platform.
     */
    public void onDetach() {
        myJSPlatform.onDetach();
    }
}
