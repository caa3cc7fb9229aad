/*
 * Checks local pushes from scheduling to display. Five events are set with delays of 60 to 300
 * seconds and the last is cancelled; the remaining alarms are collected by their eventId extra and
 * checked for type and trigger time. With the app marked as in the foreground, every alarm is then
 * fired, and the notifications are checked. The library's statics survive between tests in this
 * JVM, so PushMessageTest.resetLibrary runs before and after, and its text and style helpers read
 * the notification extras.
 */
package com.igaworks.liveops.example;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.igaworks.liveops.IgawLiveOps;
import com.igaworks.liveops.pushservice.LiveOpsReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

import static com.igaworks.liveops.example.PushMessageTest.style;
import static com.igaworks.liveops.example.PushMessageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Local pushes: the alarm set and cancelled, and the notification its broadcast shows. */
@RunWith(RobolectricTestRunner.class)
public class PushClientTest {

	@Before
	public void setUp() throws Exception {
		// The server is reached before any library call, as in the other push and popup tests.
		Backend.SERVER.url();
		PushMessageTest.resetLibrary();
	}

	@After
	public void tearDown() throws Exception {
		PushMessageTest.resetLibrary();
	}

	@Test
	public void localPushesAreScheduledCancelledAndShown() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AlarmManager am = app.getSystemService(AlarmManager.class);
		// Taken before scheduling, so each expected trigger time is this value plus the delay,
		// within the tolerance checked below.
		long now = System.currentTimeMillis();
		IgawLiveOps.setNormalClientPushEvent(app, 60, "Your energy is full", 901, true);
		IgawLiveOps.setBigTextClientPushEvent(app, 120, "Daily reward", "Day 5 reward", "Come back for 500 gold", "Rewards", 902, true);
		IgawLiveOps.setBigPictureClientPushEvent(app, 180, "New hero!", "Meet Aria", "Limited time", Backend.pngUrl(), 903, true);
		// This is the only event passed false. With the app in the foreground it must produce no
		// notification.
		IgawLiveOps.setNormalClientPushEvent(app, 240, "Not while the app is open", 904, false);
		IgawLiveOps.setNormalClientPushEvent(app, 300, "Cancelled", 905, true);
		IgawLiveOps.cancelClientPushEvent(app, 905);

		Map<Integer, ScheduledAlarm> alarms = new HashMap<>();
		// Alarms are keyed by the eventId extra of the intent each alarm's PendingIntent would
		// send; a missing extra gives -1, which fails the key-set check.
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			alarms.put(shadowOf(a.operation).getSavedIntent().getIntExtra("eventId", -1), a);
		}
		// The keys are sorted so that the order in which the shadow lists alarms does not matter.
		// Event 905 must be absent after its cancel.
		assertEquals("[901, 902, 903, 904]", alarms.keySet().stream().sorted().toList().toString());
		for (int id = 901; id <= 904; id++) {
			assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(id).getType());
			// Example: for 902 the expected time is now plus (902 - 900) * 60000 = 120000 ms, the
			// 120 s given. The 5000 ms delta covers the time between taking now and the calls.
			assertEquals(now + (id - 900) * 60000, alarms.get(id).getTriggerAtMs(), 5000);
		}

		// This makes the last argument matter: 901 to 903 pass true and still show, while 904 does
		// not.
		LiveOpsReceiver.isAppForeground = true;
		for (ScheduledAlarm a : alarms.values()) {
			shadowOf(am).fireAlarm(a);
		}
		shadowOf(Looper.getMainLooper()).idle();
		ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
		// The notification for 903 carries a fetched picture, so the test waits for it instead of
		// relying on the looper idle alone.
		Backend.await("the big-picture notification", () -> nm.getNotification(903) != null);

		Notification n = nm.getNotification(901);
		// The normal push is given no title, so the title comes out as the app's label.
		assertEquals("LiveOps Example", text(n, Notification.EXTRA_TITLE));
		assertEquals("Your energy is full", text(n, Notification.EXTRA_TEXT));
		n = nm.getNotification(902);
		assertEquals(Notification.BigTextStyle.class.getName(), style(n));
		assertEquals("Daily reward", text(n, Notification.EXTRA_TEXT));
		assertEquals("Day 5 reward", text(n, Notification.EXTRA_TITLE_BIG));
		assertEquals("Come back for 500 gold", text(n, Notification.EXTRA_BIG_TEXT));
		assertEquals("Rewards", text(n, Notification.EXTRA_SUMMARY_TEXT));
		n = nm.getNotification(903);
		assertEquals(Notification.BigPictureStyle.class.getName(), style(n));
		assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
		assertEquals("Meet Aria", text(n, Notification.EXTRA_TITLE_BIG));
		assertNull(nm.getNotification(904));
		// Exactly three notifications, 901 to 903, confirm that neither 904 nor the cancelled 905
		// showed anything.
		assertEquals(3, nm.size());
	}
}
