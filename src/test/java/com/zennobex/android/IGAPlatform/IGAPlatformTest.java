package com.zennobex.android.IGAPlatform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.zennobex.android.IG2Platform.IG2PlatformTest.*;

import android.app.Dialog;
import android.os.Looper;
import com.telnodor.jsg.Wait;
import com.zennobex.android.jgxcore.JNIApp;
import java.io.*;
import java.net.ServerSocket;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class IGAPlatformTest {
	JSMainActivity a;

	@Before
	public void up() {
		StubServers.start();
	}

	JSMainPlatform start(String url) {
		JNIApp.sharedInstance().setProperty("PAYCENTER_URL", url);
		a = Robolectric.buildActivity(JSMainActivity.class).setup().get();
		return a.myJSPlatform;
	}

	@Test
	public void payPollFinishCancelAndLogin() throws Exception {
		String url = "http://pay.example/pay/iga";
		JSMainPlatform p = start(url);
		p.login();
		p.setInfo("r", "n", "1", "s", "sn", "0", "0", "pa");
		p.exit();
		assertFalse(p.isLogined());
		p.logout();
		assertEquals("", p.getSID());

		p.payPurchase("sword", "Sword", "d", "1", "300", "u18", "cb", "ud18");
		Wait.until(() -> !orders(p).isEmpty());
		String id = (String) orders(p).keySet().iterator().next();
		assertEquals("300", StubServers.order(id).get("price"));
		assertTrue(new File(a.getFilesDir(), "ApusHistory.dat").exists());

		StubServers.setOrderStatus(id, StubServers.PAID);
		p.startPurchase(1, 3);
		Wait.until(() -> notes(p).contains(id));
		assertEquals("[" + id + ":1:ud18]", notes(p));
		p.update();
		assertEquals("[]", notes(p));
		p.finishPurchase(id);
		assertTrue(orders(new JSMainPlatform(a, false, url)).isEmpty());

		JSMainPlatform c;
		try (ServerSocket hole = new ServerSocket(0)) {
			c = new JSMainPlatform(a, false, "http://127.0.0.1:" + hole.getLocalPort() + "/");
			c.payPurchase("sword", "Sword", "d", "1", "300", "u", "cb", "ud");
			shadowOf(Looper.getMainLooper()).idle();
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress.isShowing());
			progress.cancel();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(progress.isShowing());
		}
		Thread.sleep(500);
		Wait.until(() -> true);
		assertNull(ShadowToast.getLatestToast());
		assertTrue(orders(c).isEmpty());
	}

	@Test
	public void savedOrderStatuses() throws Exception {
		String url = "http://pay.example/pay/igas";
		start(url);
		pollSavedOrders(new File(a.getFilesDir(), "ApusHistory.dat"), "/pay/igas", "I", () -> new JSMainPlatform(a, false, url));
	}
}
