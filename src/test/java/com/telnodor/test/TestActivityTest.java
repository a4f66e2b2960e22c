/*
 * Clicks TestActivity's buttons and follows each activity they start: open checks the target class
 * and request code, then builds that activity from the started intent. back waits for it to finish
 * and hands its result to TestActivity. The test then reads the toast TestActivity shows.
 */
package com.telnodor.test;

import android.app.Activity;
import android.provider.Settings;

import com.telnodor.jsg.R;
import com.telnodor.jsg.Wait;
import com.telnodor.tagloginsdk.TAGAgreementActivity;
import com.telnodor.tagloginsdk.TAGGPGameLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
	private TestActivity t;
	private IntentForResult r;

	private Activity open(int button, Class<? extends Activity> c, int code) {
		t.findViewById(button).performClick();
		r = shadowOf(t).getNextStartedActivityForResult();
		assertEquals(c.getName(), r.intent.getComponent().getClassName());
		assertEquals(code, r.requestCode);
		return Robolectric.buildActivity(c, r.intent).setup().get();
	}

	private Activity back(Activity a) {
		// Finishing is the sign that a result is set, and waiting also runs the main looper.
		Wait.until(a::isFinishing);
		shadowOf(t).receiveResult(r.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		return a;
	}

	@Test
	public void buttonsRunTheLoginFlows() {
		t = Robolectric.buildActivity(TestActivity.class).setup().get();
		// The guest login reports ANDROID_ID as its id, so the toast expects dev7.
		Settings.Secure.putString(t.getContentResolver(), Settings.Secure.ANDROID_ID, "dev7");
		Activity a = open(R.id.button_agreement_login, TAGAgreementActivity.class, 7000);
		a.findViewById(R.id.tag_guest).performClick();
		back(a);
		assertEquals("loginType : guest\nid: dev7\nemail : null", ShadowToast.getTextOfLatestToast());

		// After the guest login the stored provider is guest, so the logout screen answers at once
		// from onCreate.
		back(open(R.id.button_logout, TAGAgreementActivity.class, 7001));
		assertEquals("logoutType :guest", ShadowToast.getTextOfLatestToast());

		a = back(open(R.id.button_play_games_login, TAGGPGameLoginActivity.class, 2000));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}
}
