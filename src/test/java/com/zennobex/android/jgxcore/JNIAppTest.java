package com.zennobex.android.jgxcore;

import android.app.Dialog;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.zennobex.android.IGAPlatform.JSMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JNIAppTest {
	@Test
	public void gameScreenShowsTheEngineViewAndHandsOnLifecycleKeysAndDialogs() {
		ActivityController<JSMainActivity> c = Robolectric.buildActivity(JSMainActivity.class).setup();
		JSMainActivity a = c.get();
		JNIApp app = JNIApp.sharedInstance();
		assertSame(a, app.mMainActivity);
		assertSame(app.mGLView, ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
		ShadowSensorManager sm = shadowOf((SensorManager) a.getSystemService("sensor"));
		assertTrue(sm.hasListener(app.mEvent));
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertFalse(a.onKeyDown(KeyEvent.KEYCODE_A, back));
		Dialog d = new Dialog(a);
		a.onPrepareDialog(1, d);
		d.show();
		assertFalse(a.onKeyUp(KeyEvent.KEYCODE_BACK, back));
		d.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.onKeyUp(KeyEvent.KEYCODE_BACK, back));
		c.pause();
		assertFalse(sm.hasListener(app.mEvent));
		c.stop().destroy();
	}
}
