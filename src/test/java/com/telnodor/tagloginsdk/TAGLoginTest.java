/*
 * Robolectric tests of the TAG login flows driven from TestActivity: the agreement screen,
 * Facebook and Google sign-in, logout, error reports, Play Games resolution and the MDN post. The
 * helpers chain activities by hand. open builds the activity a screen started for a result, and
 * screen lets delayed work run and returns the sign-in intent launched. back waits for an activity
 * to finish and delivers its result to its starter. Reports are read from bodies StubServers
 * records under /taglogin/, picked out by u.
 */
package com.telnodor.tagloginsdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.telnodor.jsg.R;
import com.telnodor.jsg.Wait;
import com.telnodor.networking.TAGNetworking;
import com.telnodor.test.TestActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TAGLoginTest {
	private TestActivity caller;
	/**
	 * nanoTime gives each test instance its own id, so report finds this test's body among bodies
	 * from earlier tests.
	 */
	private final String u = "u" + System.nanoTime();

	@Before
	public void setUp() {
		StubServers.start();
		// Clears any current Facebook token and Google account so each test starts signed out.
		AccessToken.setCurrentAccessToken(null);
		Auth.GoogleSignInApi.signOut(null);
		caller = Robolectric.buildActivity(TestActivity.class).setup().get();
	}

	private static IntentForResult next(Activity from, int code) {
		IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
		// A code of 0 skips the request-code check, for screens whose code the test does not pin.
		if (code != 0)
			assertEquals(code, r.requestCode);
		return r;
	}

	private static <T extends Activity> T open(Activity from, Class<T> c, int code) {
		Intent i = next(from, code).intent;
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static Activity back(Activity to, Activity a) {
		Wait.until(a::isFinishing);
		// Delivers the finished activity's own intent, result code and data as the result, as the
		// framework would on return.
		shadowOf(to).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		return a;
	}

	private static Intent screen(Activity a, String action, int code) {
		// Runs 100 ms of main-looper time so the delayed work that launches the sign-in screen has
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent i = next(a, code).intent;
		assertEquals(action, i.getAction());
		return i;
	}

	private static Intent fb(Activity f) {
		return screen(f, "com.facebook.stub.LOGIN", 64206);
	}

	private JSONObject report(String tag) throws Exception {
		String p = "/taglogin/" + tag;
		Wait.until(() -> StubServers.received(p).stream().anyMatch(b -> b.contains(u)));
		// Takes the first body on the path that holds u; Wait.until has already made sure one
		// exists.
		return new JSONObject(StubServers.received(p).stream().filter(b -> b.contains(u)).findFirst().get());
	}

	private ConnectionResult fix() {
		// With a pending intent this failure has a resolution; the bare ConnectionResult(4) used
		// in errorReports has none.
		return new ConnectionResult(4, PendingIntent.getActivity(caller, 0, new Intent("fix"), PendingIntent.FLAG_IMMUTABLE));
	}

	private TAGAgreementActivity agreement(int button) {
		// The agreement screen opens with request code 7000; logout opens it with 7001.
		TAGLoginManager.getInstance().showAgreementView(caller);
		TAGAgreementActivity a = open(caller, TAGAgreementActivity.class, 7000);
		a.findViewById(button).performClick();
		return a;
	}

	/**
	 * Given a class, the agreement screen must start that login screen with flag logout, which
	 * finishes before the agreement screen returns. null means no login screen is expected.
	 */
	private Activity logout(Class<? extends Activity> c) {
		TAGLoginManager.getInstance().Logout(caller);
		Activity a = open(caller, TAGAgreementActivity.class, 7001);
		if (c != null)
			assertEquals("logout", back(a, open(a, c, 0)).getIntent().getStringExtra("flag"));
		return back(caller, a);
	}

	// Facebook sign-in flow, login report, remembered provider signed out
	@Test
	public void facebookLoginAndLogout() throws Exception {
		TAGAgreementActivity a = agreement(R.id.tag_facebook);
		TAGFLoginActivity f = open(a, TAGFLoginActivity.class, 0);
		// The Facebook result hands over token, user id and email. The agreement screen returns
		// them to caller, the email is remembered in preferences and the login report is posted.
		shadowOf(f).receiveResult(fb(f), RESULT_OK, new Intent().putExtra("access_token", "tok")
				.putExtra("user_id", u).putExtra("email", u + "@f.example"));
		back(a, f);
		back(caller, a);
		assertEquals("loginType : Facebook\nid: " + u + "\nemail : " + u + "@f.example", ShadowToast.getTextOfLatestToast());
		assertEquals("tok", shadowOf(a).getResultIntent().getStringExtra("token"));
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(caller);
		assertEquals(u + "@f.example", pref.getString("tag_loggedin_email", null));
		JSONObject r = report("login.tag");
		assertEquals("jsg_android", r.getString("title"));
		assertEquals("Facebook", r.getString("LoginType"));
		assertEquals(Build.MODEL, r.getString("device"));
		assertEquals("AOS" + Build.VERSION.RELEASE, r.getString("os"));

		// Logout goes through the Facebook screen, clears the token and forgets the remembered
		// email.
		logout(TAGFLoginActivity.class);
		assertEquals("logoutType :Facebook", ShadowToast.getTextOfLatestToast());
		assertNull(AccessToken.getCurrentAccessToken());
		assertNull(pref.getString("tag_loggedin_email", null));
	}

	// a current token skips the sign-in screen
	@Test
	public void facebookCurrentToken() throws Exception {
		// With a current token the screen starts no sign-in activity and reports the token's user
		// id with an empty email.
		AccessToken.setCurrentAccessToken(new AccessToken("t2", u, null));
		TAGFLoginActivity f = Robolectric.buildActivity(TAGFLoginActivity.class,
				new Intent(caller, TAGFLoginActivity.class).putExtra("flag", "login")).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Wait.until(f::isFinishing);
		assertNull(shadowOf(f).getNextStartedActivityForResult());
		Intent d = shadowOf(f).getResultIntent();
		assertEquals(u, d.getStringExtra("id"));
		assertEquals("", d.getStringExtra("email"));
		assertEquals("t2", d.getStringExtra("token"));
		assertEquals(u, report("login.tag").getString("id"));
	}

	// Google chooser the first time, silent sign-in once remembered, sign-out
	@Test
	public void googleChooserSilentAndLogout() {
		TAGAgreementActivity a = agreement(R.id.tag_google);
		TAGGLoginActivity g = open(a, TAGGLoginActivity.class, 0);
		// NOTLOGGEDIN the first time makes the screen launch the chooser with request 9001. Later,
		// LOGGEDIN signs in silently and returns the id without starting anything.
		assertEquals("NOTLOGGEDIN", g.getIntent().getStringExtra("tag_login_type"));
		Intent s = screen(g, "com.google.android.gms.stub.SIGN_IN", 9001);
		assertFalse(g.isFinishing());
		shadowOf(g).receiveResult(s, RESULT_OK, new Intent().putExtra("id", u).putExtra("email", u + "@g.example"));
		back(a, g);
		back(caller, a);
		assertEquals("loginType : Google\nid: " + u + "\nemail : " + u + "@g.example", ShadowToast.getTextOfLatestToast());

		a = agreement(R.id.tag_google);
		g = open(a, TAGGLoginActivity.class, 0);
		assertEquals("LOGGEDIN", g.getIntent().getStringExtra("tag_login_type"));
		back(a, g);
		assertNull(shadowOf(g).getNextStartedActivityForResult());
		assertEquals(u, shadowOf(a).getResultIntent().getStringExtra("id"));

		// After Google logout, the next sign-in is NOTLOGGEDIN again.
		logout(TAGGLoginActivity.class);
		assertEquals("logoutType :Google", ShadowToast.getTextOfLatestToast());
		g = open(agreement(R.id.tag_google), TAGGLoginActivity.class, 0);
		assertEquals("NOTLOGGEDIN", g.getIntent().getStringExtra("tag_login_type"));
	}

	// cancelled sign-ins answer RESULT_CANCELED; silent sign-in with no account; nothing remembered signs out as guest
	@Test
	public void cancelledAndNothingRemembered() {
		TAGAgreementActivity a = agreement(R.id.tag_facebook);
		TAGFLoginActivity f = open(a, TAGFLoginActivity.class, 0);
		// A cancelled Facebook screen makes the agreement screen return RESULT_CANCELED; the
		// Google case below behaves the same.
		shadowOf(f).receiveResult(fb(f), RESULT_CANCELED, null);
		back(a, f);
		assertEquals(RESULT_CANCELED, shadowOf(a).getResultCode());

		a = agreement(R.id.tag_google);
		TAGGLoginActivity g = open(a, TAGGLoginActivity.class, 0);
		shadowOf(g).receiveResult(screen(g, "com.google.android.gms.stub.SIGN_IN", 9001), RESULT_CANCELED, null);
		back(a, g);
		assertEquals(RESULT_CANCELED, shadowOf(a).getResultCode());

		// LOGGEDIN with no signed-in account makes the silent sign-in fail, and the screen
		// cancels.
		g = Robolectric.buildActivity(TAGGLoginActivity.class, new Intent(caller, TAGGLoginActivity.class)
				.putExtra("flag", "login").putExtra("tag_login_type", "LOGGEDIN")).setup().get();
		Wait.until(g::isFinishing);
		assertEquals(RESULT_CANCELED, shadowOf(g).getResultCode());

		// With nothing remembered, logout opens no login screen and reports guest.
		logout(null);
		assertEquals("logoutType :guest", ShadowToast.getTextOfLatestToast());
	}

	// error reports go to loginErr.tag; one resolution, then cancel
	@Test
	public void errorReports() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(caller).edit().putString("tag_loggedin_email", u).commit();
		TAGFLoginActivity f = Robolectric.buildActivity(TAGFLoginActivity.class,
				new Intent(caller, TAGFLoginActivity.class).putExtra("flag", "login")).setup().get();
		// An error extra in an OK result is reported to loginErr.tag as type facebook, and the
		// screen finishes.
		shadowOf(f).receiveResult(fb(f), RESULT_OK, new Intent().putExtra("error", "denied"));
		JSONObject r = report("loginErr.tag");
		assertEquals("facebook", r.getString("type"));
		assertEquals("denied", r.getString("error_message"));
		assertEquals("AOS" + Build.VERSION.RELEASE, r.getString("os"));
		assertTrue(f.isFinishing());

		// Clears earlier bodies so report finds the Google error, not the Facebook one carrying
		// the same u.
		StubServers.clear();
		TAGGLoginActivity g = Robolectric.buildActivity(TAGGLoginActivity.class, new Intent(caller, TAGGLoginActivity.class)
				.putExtra("flag", "login").putExtra("tag_login_type", "NOTLOGGEDIN")).setup().get();
		// The first resolvable failure is reported and its resolution launched with request 9001,
		// keeping the screen open. A second failure with no resolution finishes it cancelled.
		g.onConnectionFailed(fix());
		r = report("loginErr.tag");
		assertEquals("google", r.getString("type"));
		assertEquals("SIGN_IN_REQUIRED", r.getString("error_message"));
		assertEquals(9001, shadowOf(g).getLastIntentSenderRequest().requestCode);
		assertFalse(g.isFinishing());
		g.onConnectionFailed(new ConnectionResult(4));
		assertTrue(g.isFinishing());
		assertEquals(RESULT_CANCELED, shadowOf(g).getResultCode());
	}

	// a profile request that fails (the token was revoked meanwhile) closes the screen
	@Test
	public void facebookProfileErrorClosesTheScreen() {
		AccessToken.setCurrentAccessToken(new AccessToken("t3", u, null));
		TAGFLoginActivity f = Robolectric.buildActivity(TAGFLoginActivity.class,
				new Intent(caller, TAGFLoginActivity.class).putExtra("flag", "login")).setup().get();
		// runOneTask runs only the first posted task, so the token can be revoked before the
		// profile request answers. idle then runs the rest, and the failed profile request closes
		// the screen.
		shadowOf(Looper.getMainLooper()).runOneTask();
		AccessToken.setCurrentAccessToken(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(f.isFinishing());
		assertEquals(RESULT_CANCELED, shadowOf(f).getResultCode());

		f = Robolectric.buildActivity(TAGFLoginActivity.class,
				new Intent(caller, TAGFLoginActivity.class).putExtra("flag", "login")).setup().get();
		// The same happens after a sign-in result: clearing the token before the looper runs makes
		// the profile step fail.
		shadowOf(f).receiveResult(fb(f), RESULT_OK, new Intent().putExtra("access_token", "t4").putExtra("user_id", u));
		AccessToken.setCurrentAccessToken(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(f.isFinishing());
		assertEquals(RESULT_CANCELED, shadowOf(f).getResultCode());
	}

	// a failed Play Games connection gets one resolution, then cancels
	@Test
	public void playGamesOneResolution() {
		// Only create() runs, so the failures are fed in by hand. A second resolvable failure is
		// not resolved again but cancels.
		TAGGPGameLoginActivity p = Robolectric.buildActivity(TAGGPGameLoginActivity.class).create().get();
		p.onConnectionFailed(fix());
		assertEquals(9001, shadowOf(p).getLastIntentSenderRequest().requestCode);
		assertFalse(p.isFinishing());
		p.onConnectionFailed(fix());
		assertTrue(p.isFinishing());
		assertEquals(RESULT_CANCELED, shadowOf(p).getResultCode());
	}

	// MDN report
	@Test
	public void mdnPost() throws Exception {
		// The mdn value posted comes back unchanged in the body recorded on mdn.tag.
		TAGNetworking.getInstance().requestHTTPPostForMDN(new JSONObject().put("mdn", u));
		assertEquals(u, report("mdn.tag").getString("mdn"));
	}
}
