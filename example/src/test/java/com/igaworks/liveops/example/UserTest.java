/*
 * Tests, under Robolectric, what the library does for a user: login, session counting, targeting
 * data, push opt in and out, and the referral conversion, each checked against the user row the
 * server keeps for this install's ad id. setUp calls newInstall, which resets the library's
 * statics by reflection and returns that ad id, and onServer reads one attribute of the row.
 * serverAnswers puts a fixed answer on one path until closed, so a test can refuse or drop a send
 * and then watch whether the library retries it. Tests that send user data call logIn first, since
 * enableService fails while no user is logged in.
 */
package com.igaworks.liveops.example;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.igaworks.IgawCommon;
import com.igaworks.dao.CoreIDDAO;
import com.igaworks.impl.CommonFrameworkImpl;
import com.igaworks.interfaces.CommonActivityListener;
import com.igaworks.liveops.IgawLiveOps;
import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.dao.RestoreUpdateConversionDAO;
import com.igaworks.liveops.pushservice.LiveOpsReceiver;
import com.igaworks.liveops.pushservice.PushServiceImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The user jobs: login, sessions, targeting data, push opt in/out, the referral conversion. */
@RunWith(RobolectricTestRunner.class)
public class UserTest {

	/**
	 * The server files rows under the appKey each request carries, so lookups with this key find
	 * only what the library sent under the same key.
	 */
	static final String APP_KEY = "example_app_key";

	Application app;
	String adid;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		adid = newInstall(app);
	}

	/**
	 * Robolectric keeps the library's statics for the whole JVM, and its DAOs keep the preferences
	 * of the first context they saw: clear them so each test starts as a new install. Returns the ad id.
	 */
	static String newInstall(Context app) throws Exception {
		// Reading Backend.SERVER initializes the Backend class before any library call; the url
		// itself is unused.
		Backend.SERVER.url();
		clear(LiveOpsCommonDAO.class, "singleton");
		clear(RestoreUpdateConversionDAO.class, "singleton");
		clear(LiveOpsUser.class, "staticUser", "reflectLiveopsUserOnServer", "isOnLogin", "isOnsaveTargetData");
		clear(IgawLiveOps.class, "isInitialized");
		clear(PushServiceImpl.class, "session_stack_count");
		// Called right after the singleton is cleared, so the new DAO first sees this test's
		// context.
		LiveOpsCommonDAO.getInstance().getAdid(app);
		CommonFrameworkImpl.setContext(null);
		IgawLiveOps.setRegistrationIdEventListener(null);
		// Reset because startSession in an earlier test can leave it true.
		LiveOpsReceiver.isAppForeground = false;
		return CoreIDDAO.getInstance().getGoogleAdId(app);
	}

	/**
	 * Sets each named static field declared on c itself to its type's default: false for boolean,
	 * 0 for int, null for anything else. A field of another primitive type, such as long, makes
	 * Field.set throw, since null cannot go into a primitive, and a renamed field gives
	 * NoSuchFieldException.
	 */
	static void clear(Class<?> c, String... names) throws Exception {
		for (String name : names) {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, f.getType() == boolean.class ? false : f.getType() == int.class ? (Object) 0 : null);
		}
	}

	/** Until closed, the stand-in answers this path with {"code":code}, or drops the connection when code < 0. */
	static AutoCloseable serverAnswers(String path, int code, AtomicInteger hits) throws Exception {
		// hits counts every request on the path, answered or not. With code 4 the body is
		// {"code":4}; with a negative code the exchange is closed with no response sent, so the
		// library sees the connection drop.
		return Backend.answer(path, ex -> {
			ex.getRequestBody().readAllBytes();
			hits.incrementAndGet();
			if (code >= 0) {
				byte[] body = ("{\"code\":" + code + "}").getBytes("UTF-8");
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
	}

	static boolean logged(String message) {
		// startsWith lets a message that continues with more detail still match.
		return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith(message));
	}

	JsonElement onServer(String attribute) {
		JsonObject user = Backend.SERVER.user(APP_KEY, adid);
		return user == null ? null : user.get(attribute);
	}

	/** Logs in through setUserId and waits until the save that follows the login is done. */
	void logIn() throws Exception {
		IgawCommon.setUserId(app, "user_" + adid);
		Field saving = LiveOpsUser.class.getDeclaredField("isOnsaveTargetData");
		saving.setAccessible(true);
		// Both must hold: gp7 on the server shows the save after login arrived, and
		// isOnsaveTargetData back at false shows it finished. The lambda cannot throw a checked
		// exception, so the IllegalAccessException is rethrown as an AssertionError.
		Backend.await("the login", () -> {
			try {
				return onServer("gp7") != null && !saving.getBoolean(null);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void setUserIdLogsInAndSessionsSetTheForeground() throws Exception {
		IgawCommon.setUserId(app, "user-3");
		Backend.await("the login", () -> LiveOpsUser.getLiveOpsUser() != null);
		assertEquals("user-3", onServer("userId").getAsString());
		assertEquals(onServer("objectId").getAsString(), LiveOpsUser.getLiveOpsUser().getString("objectId"));

		Activity activity = Robolectric.buildActivity(Activity.class).get();
		IgawCommon.startSession(activity);
		assertTrue(LiveOpsReceiver.isAppForeground);
		IgawCommon.endSession();
		assertFalse(LiveOpsReceiver.isAppForeground);
	}

	/** A login answer without its user reaches the listener as a failure. */
	@Test
	public void aLoginAnswerWithoutAUserIsAFailedLogin() throws Exception {
		AtomicReference<Boolean> result = new AtomicReference<>();
		// Code 4 is answered with no user object; result stays null until the listener runs, so
		// null means no answer yet.
		try (AutoCloseable refused = serverAnswers("/v1/users/login", 4, new AtomicInteger())) {
			LiveOpsUser.login(app, "user-4", result::set);
			Backend.await("the login answer", () -> result.get() != null);
		}
		assertFalse(result.get());
	}

	@Test
	public void targetingDataIsSavedWithItsTypes() throws Exception {
		logIn();
		IgawLiveOps.setTargetingData(app, "level", "gold");
		IgawLiveOps.setTargetingData(app, "stage", 7);
		// 1L << 40 is 1099511627776, past the int range, so this checks that a long arrives
		// exactly.
		IgawLiveOps.setTargetingData(app, "coins", 1L << 40);
		// 0.1f widened to double prints as 0.10000000149011612, so the expected 0.1 shows the
		// value was not widened on the way.
		IgawLiveOps.setTargetingData(app, "ratio", 0.1f);
		IgawLiveOps.setTargetingData(app, "payer", true);
		IgawLiveOps.flush(app);
		// payer is set last; once it is on the server, the others are checked.
		Backend.await("the attributes", () -> onServer("payer") != null);
		assertEquals("\"gold\"", onServer("level").toString());
		assertEquals("7", onServer("stage").toString());
		assertEquals("1099511627776", onServer("coins").toString());
		assertEquals("0.1", onServer("ratio").toString());
		assertEquals("true", onServer("payer").toString());
	}

	@Test
	public void enableServiceSendsOffAndOnAndResumeRetriesAFailedSend() throws Exception {
		IgawLiveOps.enableService(app, false);
		Backend.await("the send that fails before login", () -> logged("enableService failed because LiveOpsUser is null"));
		logIn();
		IgawLiveOps.resume(app);
		Backend.await("off, sent again by resume", () -> onServer("enable") != null);
		assertFalse(onServer("enable").getAsBoolean());

		IgawLiveOps.enableService(app, true);
		Backend.await("on", () -> onServer("enable").getAsBoolean());
	}

	@Test
	public void enablePushServiceAnswerOf8CountsAsDoneAnotherCodeIsRetriedByResume() throws Exception {
		logIn();
		AtomicInteger hits = new AtomicInteger();
		// A fixed answer stores nothing. So enable reaches the row only through the retry after
		// code 6, and a row still false after code 8 and resume shows that resume sent nothing,
		// since a resend would get the normal answer that stores true.
		try (AutoCloseable refused = serverAnswers("/v1/users/enablePushService", 6, hits)) {
			IgawLiveOps.enableService(app, false);
			Backend.await("the refused send", () -> hits.get() == 1);
		}
		IgawLiveOps.resume(app);
		Backend.await("the retry", () -> onServer("enable") != null);
		assertFalse(onServer("enable").getAsBoolean());

		try (AutoCloseable noRegistration = serverAnswers("/v1/users/enablePushService", 8, hits)) {
			IgawLiveOps.enableService(app, true);
			Backend.await("the send answered 8", () -> hits.get() == 2);
		}
		IgawLiveOps.resume(app);
		Backend.runFor(4000);
		assertFalse("resume sent again a value the server took with code 8", onServer("enable").getAsBoolean());
	}

	@Test
	public void referralResponseSendsTheConversion() {
		for (CommonActivityListener listener : CommonFrameworkImpl.getActivityListeners()) {
			// Data is itself a JSON string: referralKey is the number 123 and subreferralKey the
			// string "45"; getAsLong reads both forms.
			listener.onGetReferralResponse(app, "{\"Result\":true,\"Data\":\"{\\\"referralKey\\\":123,\\\"subreferralKey\\\":\\\"45\\\"}\"}");
		}
		Backend.await("the conversion", () -> onServer("ck") != null);
		assertEquals(123, onServer("ck").getAsLong());
		assertEquals(45, onServer("sub_ck").getAsLong());
	}

	/** While the ad id changes, the conversion is kept once for the next resume, and the server told of the new id. */
	@Test
	public void aConversionWaitsWhileTheAdIdChanges() {
		// A stored ad id that differs from the current one makes the library see an ad id change.
		LiveOpsCommonDAO.getInstance().setAdid(app, "old_" + adid);
		for (CommonActivityListener listener : CommonFrameworkImpl.getActivityListeners()) {
			listener.onGetReferralResponse(app, "{\"Result\":true,\"Data\":\"{\\\"referralKey\\\":124,\\\"subreferralKey\\\":\\\"46\\\"}\"}");
		}
		Backend.await("the ad id update", () -> Backend.SERVER.requests.stream().anyMatch(r -> r.path().equals("/v1/users/updateAdid") && r.body().contains(adid)));
		Backend.await("the conversion kept", () -> RestoreUpdateConversionDAO.getInstance().getCK(app) == 124);
		Backend.runFor(300);
		// One retry log and no ck on the server: the conversion is kept for the next resume, not
		// sent now.
		assertEquals(1, ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("Retry send conversion")).count());
		assertEquals(null, onServer("ck"));
	}

	@Test
	public void aSessionContinuesAfterAtMostThreeMinutesInTheBackground() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		List<Integer> index = new ArrayList<>();
		IgawCommon.startSession(activity);
		index.add(PushServiceImpl.sessionIndex);
		background(Duration.ofSeconds(180));
		IgawCommon.startSession(activity);
		index.add(PushServiceImpl.sessionIndex);
		background(Duration.ofSeconds(181));
		IgawCommon.startSession(activity);
		index.add(PushServiceImpl.sessionIndex);
		// A second screen starts before the first one ends: the time spent on it is not background time.
		IgawCommon.startSession(activity);
		IgawCommon.endSession();
		ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
		background(Duration.ZERO);
		IgawCommon.startSession(activity);
		index.add(PushServiceImpl.sessionIndex);
		// Four starts without an end are taken as a broken count: a new session from index 1.
		for (int i = 0; i < 4; i++) {
			IgawCommon.startSession(activity);
		}
		index.add(PushServiceImpl.sessionIndex);
		// Traced: the first start opens index 1; 180 s away continues it (1), 181 s starts index
		// 2; the ten minutes pass with a screen still open, so the next start sees no background
		// time and keeps 2; four starts without an end give 1.
		assertEquals(List.of(1, 1, 2, 2, 1), index);
	}

	/**
	 * Ends the session, then moves Robolectric's clock on by time, which is the gap the next
	 * startSession sees.
	 */
	private static void background(Duration time) {
		IgawCommon.endSession();
		ShadowSystemClock.advanceBy(time);
	}
}
