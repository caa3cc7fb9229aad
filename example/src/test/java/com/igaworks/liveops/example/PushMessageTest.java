/*
 * Tests how server pushes are handled, from receipt to the notification, its tap, tracking and the
 * notification settings. deliver sends the push broadcast and idles the main looper so the
 * library's receiver starts GCMIntentService. It then runs that service's handling synchronously
 * through the Service subclass, so most notifications can be read right after it returns; those
 * that fetch a picture are awaited. Taps are replayed by opening the notification's saved content
 * intent in the launcher activity. The library's setting calls return before their values are
 * stored, so tests wait with Backend.await or by draining IgawCommon.igawPubQueue. resetLibrary
 * clears library statics before and after each test because they outlive a test's preferences.
 */
package com.igaworks.liveops.example;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.igaworks.IgawCommon;
import com.igaworks.dao.CoreIDDAO;
import com.igaworks.liveops.IgawLiveOps;
import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.dao.LiveOpsPushTrackingDAO;
import com.igaworks.liveops.pushservice.GCMIntentService;
import com.igaworks.liveops.pushservice.IgawLiveOpsPushMessageLauncherActivity;
import com.igaworks.liveops.pushservice.LiveOpsPushService;
import com.igaworks.liveops.pushservice.LiveOpsReceiver;
import com.igaworks.liveops.pushservice.PushServiceImpl;
import com.igaworks.liveops.unity.IgawLiveOpsPushJsonEventManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static com.igaworks.liveops.example.Backend.SERVER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Server pushes: receipt, the notification shown, tracking, taps, and the notification settings. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	/** Runs the service's handling on the test thread, where the IntentService worker would run it. */
	public static class Service extends GCMIntentService {
		/**
		 * onHandleIntent is protected, and this method lets deliver call it directly on the
		 * service built for the started intent.
		 */
		void handle(Intent intent) {
			onHandleIntent(intent);
		}
	}

	private Application app;
	private NotificationManager nm;

	@Before
	public void setUp() throws Exception {
		// The server is reached before the library's first call, as in the other tests.
		SERVER.url();
		app = RuntimeEnvironment.getApplication();
		nm = app.getSystemService(NotificationManager.class);
		// Clears the previous test's context from the library before anything here touches it.
		resetLibrary();
		LiveOpsCommonDAO.getInstance().getLocalPushEnable(app); // binds the settings to this test's preferences
	}

	@After
	public void tearDown() throws Exception {
		// Leaves nothing of this test's context or callbacks for the next test or test class.
		resetLibrary();
	}

	/**
	 * The library keeps these in statics for the whole JVM, while Robolectric gives each test new
	 * preferences: the settings store and the push-tracking queue hold the first context they see.
	 */
	static void resetLibrary() throws Exception {
		set(LiveOpsCommonDAO.class, "singleton", null, null);
		set(PushServiceImpl.class, "trackingQueue", LiveOpsPushService.framework(), null);
		// A flag left true would make every later Dump skip its work, as the tracking test shows.
		LiveOpsPushTrackingDAO.onSendTracking = false;
		// Foreground off so that pushes flagged for the background are shown.
		LiveOpsReceiver.isAppForeground = false;
		// The callback and the two pending payloads are cleared so that a payload left waiting by
		// one test's tap cannot reach a bridge or callback made in another.
		PushServiceImpl.notificationCb = null;
		PushServiceImpl.mLiveOpsJsonDeeplinkPayloadForUnity = null;
		PushServiceImpl.jsonPayload = null;
	}

	/**
	 * target is null for a static field, or the object that holds an instance field, as with
	 * trackingQueue on the push framework object.
	 */
	private static void set(Class<?> type, String name, Object target, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	/** Delivers a LiveOps push as GCM does, and runs the service the receiver starts for it. */
	private void deliver(String... extras) {
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Together with the sender id marker, this marks the push as the library's own. A push
		// from another sender without the marker starts no service, as checked in the big-picture
		// test.
		gcm.putExtra("from", "1234567890");
		gcm.putExtra("com.igaworks.liveops.sender.id", "true");
		// extras come as key/value pairs, so an odd count would throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extras.length; i += 2) {
			gcm.putExtra(extras[i], extras[i + 1]);
		}
		app.sendOrderedBroadcast(gcm, null);
		// Idling delivers the ordered broadcast to the library's receiver, whose service start the
		// shadow records instead of running.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// Builds the service with the intent it was started with and runs the handling on this
		// thread, so the push is handled before deliver returns.
		Robolectric.buildIntentService(Service.class, started).create().get().handle(started);
	}

	private Notification shown(int id) {
		return shadowOf(nm).getNotification(id);
	}

	static String text(Notification n, String key) {
		// A null extra gives null instead of throwing. toString drops any styling, so a title sent
		// with HTML tags compares as its plain words.
		CharSequence s = n.extras.getCharSequence(key);
		return s == null ? null : s.toString();
	}

	static String style(Notification n) {
		// EXTRA_TEMPLATE holds the class name of the style applied, or null when none is set.
		return n.extras.getString(Notification.EXTRA_TEMPLATE);
	}

	/** Opens the push's tap intent in the launcher activity, as a tap on the notification does. */
	private Activity tap(Notification n) {
		// The saved intent is the one a tap on the notification would send.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		return Robolectric.buildActivity(IgawLiveOpsPushMessageLauncherActivity.class, tap).create().get();
	}

	@Test
	public void pushShowsBigTextOrBigPicture() throws Exception {
		// The ck value is used as the notification id, so this push is read back with shown(6101).
		deliver("ck", "6101", "sub_ck", "1", "title", "Weekend <b>sale</b>", "msg", "50% off all gems");
		Notification n = shown(6101);
		assertEquals("Weekend sale", text(n, Notification.EXTRA_TITLE));
		assertEquals("50% off all gems", text(n, Notification.EXTRA_TEXT));
		assertEquals(Notification.BigTextStyle.class.getName(), style(n));
		assertEquals("50% off all gems", text(n, Notification.EXTRA_BIG_TEXT));

		// With an img extra the notification uses the big-picture style, and the message becomes
		// its summary text.
		deliver("ck", "6102", "sub_ck", "1", "msg", "A new hero", "img", Backend.pngUrl());
		Backend.await("the big-picture notification", () -> shown(6102) != null);
		n = shown(6102);
		assertEquals("LiveOps Example", text(n, Notification.EXTRA_TITLE)); // no title: the app's label
		assertEquals(Notification.BigPictureStyle.class.getName(), style(n));
		assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
		assertEquals("A new hero", text(n, Notification.EXTRA_SUMMARY_TEXT));

		deliver("ck", "6103", "sub_ck", "1", "title", "Lost", "msg", "no picture", "img", "http://127.0.0.1:1/none.png");
		Backend.await("the big-text fallback", () -> shown(6103) != null);
		assertEquals(Notification.BigTextStyle.class.getName(), style(shown(6103))); // a failed download falls back to big text

		// This push has a different from value and no sender id marker.
		app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "999").putExtra("msg", "x"), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService()); // another sender's push is left to the app
	}

	@Test
	public void stackedPushesShowOneInbox() throws Exception {
		// Turns stacking on with an inbox title and summary, then waits until the option is stored
		// before delivering.
		IgawLiveOps.setStackingNotificationOption(app, true, true, "", "", "Your messages", "2 new");
		Backend.await("stacking stored", () -> LiveOpsCommonDAO.getInstance().getUseStackingNotiOption(app));
		deliver("ck", "6201", "sub_ck", "1", "title", "First", "msg", "one");
		// Keeps the two receipts from sharing a millisecond.
		Thread.sleep(5);
		deliver("ck", "6202", "sub_ck", "1", "title", "Second", "msg", "two");

		// The two pushes collapse into one notification, posted under the newest ck with its lines
		// newest first.
		assertEquals(1, shadowOf(nm).size());
		Notification n = shown(6202);
		assertEquals(Notification.InboxStyle.class.getName(), style(n));
		assertEquals("Second", text(n, Notification.EXTRA_TITLE));
		assertEquals("Your messages", text(n, Notification.EXTRA_TITLE_BIG));
		assertEquals("2 new", text(n, Notification.EXTRA_SUMMARY_TEXT));
		CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		assertArrayEquals(new String[] {"Second", "First"}, Arrays.stream(lines).map(String::valueOf).toArray());
	}

	@Test
	public void customNotificationFlagForwardsThePushToTheApp() {
		// Two receivers for the forwarding action, one in this package and one in another. The
		// assertion below proves that only this app's receiver is sent the push.
		ComponentName appReceiver = new ComponentName(app, "com.igaworks.liveops.example.PushReceiver");
		shadowOf(app.getPackageManager()).addReceiverIfNotPresent(appReceiver);
		shadowOf(app.getPackageManager()).addIntentFilterForReceiver(appReceiver, new IntentFilter("com.igaworks.liveops.gcm.intent.RECEIVE"));
		ComponentName otherApp = new ComponentName("com.other.app", "com.other.app.PushReceiver");
		shadowOf(app.getPackageManager()).addReceiverIfNotPresent(otherApp);
		shadowOf(app.getPackageManager()).addIntentFilterForReceiver(otherApp, new IntentFilter("com.igaworks.liveops.gcm.intent.RECEIVE"));
		IgawLiveOps.setCustomNotificationFlag(app, true);
		Backend.await("the flag stored", () -> LiveOpsCommonDAO.getInstance().getUseCustomNotificationFlag(app));

		// With the custom flag set, no notification is shown. Instead the push is rebroadcast
		// without the library's ck, sub_ck and sender keys.
		deliver("ck", "6301", "sub_ck", "2", "title", "Hi", "msg", "there");
		assertEquals(0, shadowOf(nm).size());
		List<Intent> sent = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "com.igaworks.liveops.gcm.intent.RECEIVE".equals(i.getAction())).collect(Collectors.toList());
		assertEquals("only this app's receiver gets the push", 1, sent.size());
		Intent forwarded = sent.get(0);
		assertEquals(appReceiver, forwarded.getComponent());
		assertEquals("Hi", forwarded.getStringExtra("title"));
		assertEquals("there", forwarded.getStringExtra("msg"));
		assertFalse(forwarded.hasExtra("ck"));
		assertFalse(forwarded.hasExtra("sub_ck"));
		assertFalse(forwarded.hasExtra("com.igaworks.liveops.sender.id"));
	}

	@Test
	public void pushIsDroppedWhilePushIsOffAndTheServerToldAgain() throws Exception {
		IgawCommon.setUserId(app, "push_user");
		Backend.await("the login", () -> LiveOpsUser.getLiveOpsUser() != null);
		String adid = CoreIDDAO.getInstance().getGoogleAdId(app);
		// The network is taken away before push off is requested, so the server request cannot go
		// out yet.
		NetworkInfo network = offline(); // push off is stored, its send left for later
		IgawLiveOps.enableService(app, false);
		// Waiting on an empty task lets the work enableService queued on igawPubQueue be reached
		// before the test goes on.
		IgawCommon.igawPubQueue.submit(() -> { }).get();
		Backend.await("push off stored", () -> !LiveOpsCommonDAO.getInstance().getLocalPushEnable(app));
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);

		// With the network back, the dropped push is followed by exactly one enablePushService
		// request carrying enable false for this ad id.
		deliver("ck", "6401", "sub_ck", "1", "title", "Sale", "msg", "now");
		assertEquals(0, shadowOf(nm).size());
		Backend.await("push off sent", () -> pushOffSent(adid) == 1);
	}

	/** Takes the network away; gives back what was there. */
	private NetworkInfo offline() {
		// Returns the active network that was there so a test can restore it later with
		// setActiveNetworkInfo.
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		return network;
	}

	private static long pushOffSent(String adid) {
		// Locks the list while streaming it, since requests are added from the server's threads.
		synchronized (SERVER.requests) {
			return SERVER.requests.stream().filter(r -> r.path().equals("/v1/users/enablePushService")
					&& r.body().contains(adid) && r.body().contains("\"enable\":false")).count();
		}
	}

	@Test
	public void aPushDeliveredAgainIsShownOnce() {
		deliver("ck", "6501", "sub_ck", "1", "title", "A", "msg", "a");
		// A different push in between shows that the check is not only against the last push
		// received.
		deliver("ck", "6502", "sub_ck", "1", "title", "B", "msg", "b");
		nm.cancelAll();
		// After cancelAll, the same ck delivered again shows nothing, so the library still
		// remembers a ck it has handled.
		deliver("ck", "6501", "sub_ck", "1", "title", "A", "msg", "a");
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void receivedPushIsTrackedOnResume() {
		deliver("ck", "7101", "sub_ck", "3", "title", "T", "msg", "m");
		assertNotNull(shown(7101));
		IgawLiveOps.resume(app);
		Backend.await("the tracking request", () -> SERVER.trackedCks.contains("7101"));
		synchronized (SERVER.requests) {
			// The tracking data travels as a JSON string inside the request body, so its quotes
			// arrive escaped.
			assertTrue(SERVER.requests.stream().anyMatch(r -> r.path().equals("/v1/Message/PushTrackingComplete")
					&& r.body().contains("\\\"ck\\\":\\\"7101\\\"") && r.body().contains("\\\"sub_ck\\\":\\\"3\\\"")));
		}
		assertNull(shown(7101)); // resume clears the tracked push's notification
	}

	@Test
	public void trackingIsKeptOfflineAndSentSixTimesAtMostWithin24Hours() throws Exception {
		// Each queued tracking entry is keyed by ck and holds a JSON record with its receive time
		// and retry count.
		SharedPreferences queue = app.getSharedPreferences(LiveOpsPushTrackingDAO.LIVEOPS_PUSH_TRACKING_SP, 0);
		long now = System.currentTimeMillis();
		long hour = 3600000;
		record(queue, "7201", now, 0);
		record(queue, "7202", now, 5); // the sixth attempt
		record(queue, "7203", now, 6); // six attempts made
		record(queue, "7204", now - 23 * hour, 0);
		record(queue, "7205", now - 25 * hour, 0); // expired
		// Without a network the Dump keeps all five entries, even the expired one.
		LiveOpsPushTrackingDAO dao = new LiveOpsPushTrackingDAO(app);

		NetworkInfo network = offline();
		// Dump is an inner Runnable of the DAO. Running it on its own thread and joining waits for
		// one full pass.
		Thread offline = new Thread(dao.new Dump(app));
		offline.start();
		offline.join();
		assertEquals(5, queue.getAll().size());

		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
		// Presetting the flag stands for a Dump already running. The new Dump must leave both the
		// flag and the queue as they are.
		LiveOpsPushTrackingDAO.onSendTracking = true; // while one Dump runs, another is skipped
		Thread skipped = new Thread(dao.new Dump(app));
		skipped.start();
		skipped.join();
		assertTrue("the running Dump keeps its flag", LiveOpsPushTrackingDAO.onSendTracking);
		assertEquals(5, queue.getAll().size());
		LiveOpsPushTrackingDAO.onSendTracking = false;
		Thread online = new Thread(dao.new Dump(app));
		online.start();
		try {
			Backend.await("the queue emptied", () -> queue.getAll().isEmpty());
		} finally {
			online.interrupt(); // ends its one-minute rest after the last send
		}
		// Entries under six tries and within 24 hours are sent: 7202 on its sixth try and 7204 at
		// 23 hours. 7203 and 7205 are removed without being sent.
		assertTrue(SERVER.trackedCks.containsAll(Arrays.asList("7201", "7202", "7204")));
		assertFalse(SERVER.trackedCks.contains("7203"));
		assertFalse(SERVER.trackedCks.contains("7205"));
	}

	private static void record(SharedPreferences queue, String ck, long received, int retries) throws Exception {
		JSONObject r = new JSONObject().put("ck", ck).put("sck", "1").put("receive_time", received)
				.put("title", "t").put("msg", "m").put("retry_time", retries);
		// commit writes synchronously, so the Dump threads started afterwards see the entry.
		queue.edit().putString(ck, r.toString()).commit();
	}

	@Test
	public void tappingAPushOpensItsLinkOrHandsOnItsJson() {
		offline(); // so that the resume the launcher activity runs does nothing after this test
		// This push has no ck, so its notification is read back under id 0.
		deliver("title", "Sale", "msg", "m", "deepLinkUrl", "https://shop.example.com/sale");
		// With deepLinkUrl, the launcher activity starts a view intent for the URL and finishes.
		assertTrue(tap(shown(0)).isFinishing());
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://shop.example.com/sale", opened.getDataString());

		// With a deepLink JSON instead, the tap launches the app's MainActivity with the JSON
		// under LIVEOPS_DEEPLINK_JSON_KEY.
		deliver("title", "Shop", "msg", "m", "deepLink", "{\"screen\":\"shop\"}");
		tap(shown(0));
		Intent launcher = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		assertEquals("{\"screen\":\"shop\"}", launcher.getStringExtra(IgawLiveOps.LIVEOPS_DEEPLINK_JSON_KEY));

		List<JSONObject> received = new ArrayList<>();
		IgawLiveOps.setLiveOpsNotificationCallback(received::add);
		// Passing that launcher intent to onNewIntent hands the parsed JSON to the callback once
		// the main looper runs.
		IgawLiveOps.onNewIntent(app, launcher);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());
		assertEquals("shop", received.get(0).optString("screen"));
	}

	@Test
	public void jsonBridgeGetsThePushPayload() {
		offline();
		deliver("title", "Quest", "msg", "m", "deepLink", "{\"quest\":7}");
		Activity opened = tap(shown(0)); // no bridge yet: the payload waits for it
		List<String> received = new ArrayList<>();
		// Creating the bridge at once delivers the payload that was waiting.
		new IgawLiveOpsPushJsonEventManager(opened, received::add);
		assertEquals(Arrays.asList("{\"quest\":7}"), received);

		// Once a bridge exists, the next tapped payload reaches it after the main looper runs.
		deliver("title", "Quest", "msg", "m", "deepLink", "{\"quest\":8}");
		tap(shown(0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("{\"quest\":7}", "{\"quest\":8}"), received);
	}

	@Test
	public void notificationSettingsShowInTheNextPush() throws Exception {
		// Icon, colour, priority, visibility and channel settings are made first; the three stored
		// values are awaited before the push is sent.
		IgawLiveOps.setNotificationIconStyle(app, "ic_launcher", "ic_launcher.png", 0xFF3366CC);
		IgawLiveOps.setNotificationOption(app, 1, -1);
		IgawLiveOps.setNotificationChannel(app, "Offers", "Sale news", false, false);
		LiveOpsCommonDAO dao = LiveOpsCommonDAO.getInstance();
		Backend.await("the settings stored", () -> dao.getNotificationIconBackgroundColor(app) == 0xFF3366CC
				&& dao.getPriorityNotiOption(app) == 1 && dao.getVisibilityNotiOption(app) == -1);

		deliver("ck", "1201", "sub_ck", "1", "title", "T", "msg", "m");
		Notification n = shown(1201);
		assertNotNull(n.getLargeIcon());
		assertEquals(0xFF3366CC, n.color);
		assertEquals(1, n.priority);
		assertEquals(-1, n.visibility);
		NotificationChannel channel = nm.getNotificationChannel(n.getChannelId());
		assertEquals("Offers", channel.getName().toString());
		assertEquals("Sale news", channel.getDescription());
		assertFalse(channel.shouldVibrate());

		IgawLiveOps.setNotificationOption(app, 3, 2); // out of range: both kept as they were
		// Nothing changes that could be awaited, so the queue is drained instead before the next
		// push is checked.
		IgawCommon.igawPubQueue.submit(() -> { }).get();
		deliver("ck", "1202", "sub_ck", "1", "title", "T", "msg", "m");
		assertEquals(1, shown(1202).priority);
		assertEquals(-1, shown(1202).visibility);
	}
}
