/*
 * Tests LocalPushNotification scheduling through the AlarmManager and NotificationManager shadows.
 * alarm finds a key's alarm by the category on its saved intent. saved reads the stored
 * notifications back through a fresh instance, so each call is checked against both alarm state
 * and persisted state.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import com.zennobex.android.IGAPlatform.JSMainActivity;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalPushNotificationTest {
	private Activity a;
	private LocalPushNotification lp;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		a = Robolectric.buildActivity(JSMainActivity.class).setup().get();
		lp = JNIApp.sharedInstance().mLocalPush;
		alarms = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
	}

	private ScheduledAlarm alarm(String key) {
		ScheduledAlarm found = null;
		for (ScheduledAlarm al : alarms.getScheduledAlarms())
			if (shadowOf(al.operation).getSavedIntent().hasCategory(key)) {
				// A second match fails the test, so rescheduling a key must not leave two alarms.
				assertNull(found);
				found = al;
			}
		return found;
	}

	private String saved() {
		return new TreeSet<>(new LocalPushNotification(a).mNotifications.keySet()).toString();
	}

	@Test
	public void alarmShowsNotificationThatOpensTheGame() {
		long now = System.currentTimeMillis();
		// Scheduled 60 seconds ahead as an RTC_WAKEUP alarm; firing it posts a notification tagged
		// with the key, id 0, whose tap opens JSMainActivity.
		lp.scheduleLocal(60, "energy", "Energy full", "Come back", "", "u1");
		ScheduledAlarm al = alarm("energy");
		assertEquals(AlarmManager.RTC_WAKEUP, al.type);
		assertEquals(now + 60000, al.triggerAtTime, 1000);
		alarms.fireAlarm(al);
		ShadowLooper.idleMainLooper();
		Notification n = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("energy", 0);
		assertEquals("Energy full", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(JSMainActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void scheduleByDateReplaceCancelAndRestart() {
		long now = System.currentTimeMillis();
		Date d = new Date(now);
		// Date's deprecated getters give years since 1900 and 0-based months, so these fields name
		// the same moment next year.
		int y = d.getYear() + 1, m = d.getMonth(), day = d.getDate(), h = d.getHours(), min = d.getMinutes(), sec = d.getSeconds();
		lp.scheduleLocal(y, m, day, h, min, sec, "b", "B", "d", "", "u");
		assertEquals(new Date(y, m, day, h, min, sec).getTime(), alarm("b").triggerAtTime, 1000);
		// A past date with -1 fields is scheduled at the current time.
		lp.scheduleLocal(d.getYear() - 1, -1, -1, -1, -1, -1, "a", "A", "d", "", "u");
		assertEquals(now, alarm("a").triggerAtTime, 1000);
		// Rescheduling key a replaces both its alarm and its stored message.
		lp.scheduleLocal(120, "a", "A2", "d", "", "u");
		assertEquals(now + 120000, alarm("a").triggerAtTime, 1000);
		assertEquals("A2", shadowOf(alarm("a").operation).getSavedIntent().getStringExtra("message"));
		assertEquals("[a, b]", saved());
		assertEquals("A2", new LocalPushNotification(a).mNotifications.get("a").mMessage);
		// cancelLocal removes only that key's alarm and stored entry; cancelAllLocal clears both
		// completely.
		lp.cancelLocal("b");
		assertNull(alarm("b"));
		assertNotNull(alarm("a"));
		assertEquals("[a]", saved());
		lp.cancelAllLocal();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals("[]", saved());
	}
}
