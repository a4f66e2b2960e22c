/*
 * Sets up the game's launcher activity. It fills the inherited property table with Korean UI text
 * and settings, configures the purchase classes, then creates a TAGCPPlatform and a
 * JSMainPlatform. After onCreate, each lifecycle and result callback calls the superclass and then
 * forwards to the platform objects, so both platforms must already exist by the time any later
 * callback arrives. Push events reach this activity through PushFragment, which is initialised
 * with this activity as its listener.
 */
package com.telnodor.jsg;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.zennobex.android.IG2Platform.Constants;
import com.zennobex.android.IG2Platform.JSMainPlatform;
import com.zennobex.android.gpv3purchase.GPV3Activity;
import com.zennobex.android.gpv3purchase.GPV3Purchase;
import com.zennobex.android.platform.tagcp.TAGCPPlatform;
import com.pushwoosh.fragment.PushEventListener;
import com.pushwoosh.fragment.PushFragment;

public class MainActivity extends GPV3Activity implements PushEventListener {
	private TAGCPPlatform mTAGCPPlatform = null;
	JSMainPlatform myJSPlatform = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These properties and the GPV3Purchase settings below are assigned before super.onCreate,
		// so they are already in place when GPV3Activity.onCreate runs.
		mMainApp.setProperty("OK", "확인");
		mMainApp.setProperty("Cancel", "취소");
		mMainApp.setProperty("Preparing", "파일 준비 중입니다. 잠시만 기다리세요.");
		mMainApp.setProperty("Extracting", "게임에 진입 중이니 잠시만 기다려 주세요.");
		mMainApp.setProperty("ExtractError",
				"진입 실패,저장공간이 부족 합니다.");
		mMainApp.setProperty("LoadingGame", "게임 로딩중 이니 잠시만 기다려 주세요...");
		mMainApp.setProperty("Downloading", "로딩중....");
		mMainApp.setProperty("DownloadError", "로딩이 실패하였습니다. 다시 한번 시도해주세요");
		mMainApp.setProperty("FontName", "BM-HANNA.ttf");

		mMainApp.setProperty("ADMOB_PUBLISHER_ID", "YOUR_ADMOB_PUBLISHER_ID");

		GPV3Purchase.GPV3Config.PayURL = "http://pay.example/pay/googleplay";

		GPV3Purchase.GPV3Config.RC_REQUEST = 2323;

		// super.onCreate runs after the purchase configuration and before any platform object is
		// created.
		super.onCreate(savedInstanceState);

		// The static PayURL is assigned before the constructor call, so the new TAGCPPlatform is
		// built with its config already set.
		TAGCPPlatform.config.PayURL = "http://pay.example/pay/tag";
		mTAGCPPlatform = new TAGCPPlatform(this);
		// This activity is passed as the PushEventListener, so push events arrive at the do*
		// callbacks at the end of the class.
		PushFragment.init(this);

		Constants.mChannelID = "12613AHM7010100800";

		// The JS platform is created last and takes its pay-center URL from the PAYCENTER_URL
		// property as it stands when this line runs.
		myJSPlatform = new JSMainPlatform(this, false, mMainApp.getProperty("PAYCENTER_URL"));


	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every result reaches the superclass and then both platforms whatever its request code;
		// none is filtered here.
		mTAGCPPlatform.onActivityResult(requestCode, resultCode, data);
		myJSPlatform.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Both platforms are released before super.onDestroy runs, TAGCP first.
		mTAGCPPlatform.free();
		myJSPlatform.onDestroy();
		super.onDestroy();
	}

	@Override protected void onResume() {
		super.onResume();
		myJSPlatform.onResume();
	}

	@Override public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// push
		PushFragment.onNewIntent(this, intent);
		// A new intent goes to the push library before the JS platform.
		myJSPlatform.onNewIntent(intent);
	}

	@Override public void onRestart() {
		super.onRestart();
		myJSPlatform.onRestart();
	}

	@Override public void onPause() {
		super.onPause();
		myJSPlatform.onPause();
	}

	@Override public void onStop() {
		super.onStop();
		myJSPlatform.onStop();
	}

	@Override public void onStart() {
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

	/**
	 * onAttach and onDetach only forward to myJSPlatform and do not call any superclass method.
	 */
	public void onAttach(Activity activity) {
		myJSPlatform.onAttach(activity);
	}

	public void onDetach() {
		myJSPlatform.onDetach();
	}

	// push
	@Override
	public void doOnRegistered(String registration) {
	}

	/**
	 * This callback and the other PushEventListener callbacks, including doOnRegistered above,
	 * have empty bodies, so push registration and message events lead to no action in this
	 * activity.
	 */
	@Override
	public void doOnRegisteredError(String errorId) {
	}

	@Override
	public void doOnMessageReceive(String message) {
	}

	@Override
	public void doOnUnregistered(String response) {
	}

	@Override
	public void doOnUnregisteredError(String errorId) {
	}
}
