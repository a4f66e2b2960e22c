package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Hashtable;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's Java side: one shared instance that keeps the settings, owns the subsystems the
 * native engine reaches through the public fields, and hands the activity's lifecycle and input on.
 * As the GL view's renderer it pumps the subsystems on the GL thread before each engine frame.
 */
public class JNIApp implements GLSurfaceView.Renderer {
	private static JNIApp sInstance = null;
	private Hashtable<String, String> mProperties = new Hashtable<String, String>();

	public Activity mMainActivity = null;
	public AssetManager mAssetManager = null;
	public JNIFileLoader mFileLoader = null;
	public JNIHttpHub mHttpHub = null;
	public JNIEvent mEvent = null;
	public JNIMusicPlayer mMusicPlayer = null;
	public JNIGraphUtils mGraphUtils = null;
	public LocalPushNotification mLocalPush = null;
	public JNIDialog mDialog = null;
	public GLSurfaceView mGLView = null;

	public static synchronized JNIApp sharedInstance() {
		if (sInstance == null) {
			sInstance = new JNIApp();
		}
		return sInstance;
	}

	public String getProperty(String key) {
		return mProperties.get(key);
	}

	public void setProperty(String key, String value) {
		mProperties.put(key, value);
	}

	public void onCreate(Activity activity) {
		mMainActivity = activity;
		mAssetManager = activity.getAssets();
		mFileLoader = new JNIFileLoader(this);
		mHttpHub = new JNIHttpHub(this);
		mHttpHub.initThread(2);
		mEvent = new JNIEvent(this);
		mMusicPlayer = new JNIMusicPlayer(this);
		mGraphUtils = new JNIGraphUtils();
		if (getProperty("FontName") != null) {
			mGraphUtils.setFontFace(Typeface.createFromAsset(mAssetManager, getProperty("FontName")));
		}
		mLocalPush = new LocalPushNotification(activity);
		// mDialog must exist before mGLView: JNIEvent reads it whenever mGLView is set.
		mDialog = new JNIDialog();
		mGLView = new GLSurfaceView(activity) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				return mEvent.onTouchEvent(event);
			}
		};
		mGLView.setRenderer(this);
		activity.setContentView(mGLView);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public void onResume() {
		mGLView.onResume();
		mMusicPlayer.onResume();
		mEvent.startAcc();
	}

	public void onPause() {
		mEvent.stopAcc();
		mMusicPlayer.onPause();
		mGLView.onPause();
	}

	public void onWindowFocusChanged(boolean hasFocus) {
	}

	public void onDestroy() {
		mLocalPush.free();
		mHttpHub.freeThreads();
		mMusicPlayer.stop();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mEvent.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mEvent.onKeyUp(keyCode, event);
	}

	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return mEvent.onKeyLongPress(keyCode, event);
	}

	/** The engine has no managed dialogs of its own; see JNIDialog for those an activity adds. */
	public Dialog onCreateDialog(int id) {
		return null;
	}

	public void onPrepareDialog(int id, Dialog dialog) {
		mDialog.onPrepareDialog(id, dialog);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		nativeOnSurfaceChanged(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		mHttpHub.Update();
		mFileLoader.update();
		mEvent.DispatchEvent();
		mMusicPlayer.checkDone();
		nativeOnDrawFrame();
	}

	//
	// native function
	//
	private native void nativeOnSurfaceChanged(int width, int height);

	private native void nativeOnDrawFrame();

	public native void onAccEvent(double x, double y, double z);

	public native void onPenEvent(int id, int event, int x, int y, int size);

	public native void onKeyEvent(int event, int key);
}
