/*
 * Runs MainActivity through its lifecycle under Robolectric and checks what it hands to JNIApp and
 * the platforms: properties, the sensor listener, session logs, a pay request, login and promotion
 * results, and the local push file written on destroy.
 */
package com.telnodor.jsg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.SensorManager;
import com.evtato.tagcp.CpManager;
import com.evtato.tagcp.common.InternalStorage;
import com.zennobex.android.gpv3purchase.GPV3Purchase;
import com.zennobex.android.jgxcore.JNIApp;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsGameAndHandsOnLifecycle() throws Exception {
		StubServers.start();
		JNIApp app = JNIApp.sharedInstance();
		// Set before setup so the pay request below goes to this URL's /pay/main path.
		app.setProperty("PAYCENTER_URL", "http://pay.example/pay/main");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		assertEquals("확인", app.getProperty("OK"));
		assertNotNull(app.mGraphUtils);
		assertEquals(2323, GPV3Purchase.GPV3Config.RC_REQUEST);
		SensorManager sm = (SensorManager) a.getSystemService(Activity.SENSOR_SERVICE);
		assertTrue(shadowOf(sm).hasListener(app.mEvent));
		assertTrue(ShadowLog.getLogsForTag("IgawCommon").get(1).msg.startsWith("startSession"));

		a.myJSPlatform.payPurchase("p", "n", "d", "1", "500", "u1", "cb", "ud");
		Wait.until(() -> StubServers.received("/pay/main").size() > 0);
		assertTrue(StubServers.received("/pay/main").get(0).contains("channel=12613AHM7010100800"));

		// Result OK on 7000 counts as a login.
		a.onActivityResult(7000, Activity.RESULT_OK, new Intent().putExtra("loginType", "guest"));
		assertTrue(a.myJSPlatform.isLogined());
		InternalStorage.setCacheFile(a, "[{\"type\":\"P\",\"promotionid\":\"PR1\"}]");
		// With result code 7000, the same request code is taken as a finished promotion, and PR1
		// is marked tryreward in the cached list.
		a.onActivityResult(7000, 7000, new Intent().putExtra(CpManager.PROMOTION_INTENT_REWARD_PROMOTION_ID, "PR1"));
		Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(InternalStorage.getCacheFile(a).contains("\"tryreward\":\"true\""));

		// Pause removes the sensor listener and ends the session; the push file appears only after
		// stop and destroy.
		c.pause();
		assertFalse(shadowOf(sm).hasListener(app.mEvent));
		assertEquals("endSession()", ShadowLog.getLogsForTag("IgawCommon").get(2).msg);
		File push = new File(a.getFilesDir(), "localpushnotification.dat");
		assertFalse(push.exists());
		c.stop().destroy();
		assertTrue(push.exists());
	}
}
