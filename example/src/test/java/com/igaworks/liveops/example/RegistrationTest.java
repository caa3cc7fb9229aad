/*
 * Checks under Robolectric that each kind of push registration id ends up on the user row the
 * server keeps for this install's ad id. setUp resets the library to a fresh install and collects
 * every id given to the registration listener in listened. onServer reads the stored
 * registrationId, and sends counts the updateRegistration requests that carry this ad id. The last
 * test depends on order: each step checks totals of sends and listener calls built up by the steps
 * before it.
 */
package com.igaworks.liveops.example;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonObject;
import com.igaworks.liveops.IgawLiveOps;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.pushservice.PushServiceImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Push registration: the GCM id, the FCM token and the refreshed id reach the server. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	Application app;
	String adid;
	final List<String> listened = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		adid = UserTest.newInstall(app);
		// Set after newInstall, which resets the listener to null.
		IgawLiveOps.setRegistrationIdEventListener(listened::add);
	}

	String onServer() {
		JsonObject user = Backend.SERVER.user(UserTest.APP_KEY, adid);
		// Null when the user row or its registrationId is missing, which is why the checks call
		// equals on the expected value.
		return user == null || !user.has("registrationId") ? null : user.get("registrationId").getAsString();
	}

	long sends() {
		// The server keeps every request it has received, so only those carrying this test's ad id
		// are counted.
		return Backend.SERVER.requests.stream()
				.filter(r -> r.path().equals("/v1/users/updateRegistration") && r.body().contains(adid)).count();
	}

	/** The app starts again in a new process: the library's once-per-process flag is gone. */
	void launch() throws Exception {
		UserTest.clear(IgawLiveOps.class, "isInitialized");
		IgawLiveOps.initialize(app);
	}

	@Test
	public void initializeRegistersAndSendsTheId() throws Exception {
		IgawLiveOps.initialize(app);
		Backend.await("the listener", () -> !listened.isEmpty());
		// The test expects registering again with the same sender id to give the very id the
		// listener received, and the listener to have been called once.
		String gcmId = GoogleCloudMessaging.getInstance(app).register(PushServiceImpl.gcmSenderId);
		assertEquals(List.of(gcmId), listened);
		Backend.await("the id on the server", () -> gcmId.equals(onServer()));
	}

	@Test
	public void fcmTokenIsSent() {
		IgawLiveOps.registerFCMToken(app, "fcm-token-2");
		Backend.await("the token on the server", () -> "fcm-token-2".equals(onServer()));
	}

	@Test
	public void refreshedIdIsSentAfterResume() {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "refreshed-8"));
		// Runs the main looper's queued work so the registration broadcast is delivered before
		// resume.
		shadowOf(Looper.getMainLooper()).idle();
		IgawLiveOps.resume(app);
		Backend.runFor(30000); // the library looks for a refreshed id 30 s after resume
		Backend.await("the refreshed id on the server", () -> "refreshed-8".equals(onServer()));
	}

	@Test
	public void initializeRegistersAgainOnlyWhenTheIdExpiredOrTheAppWasUpdated() throws Exception {
		AtomicInteger hits = new AtomicInteger();
		// A code of -1 makes the server drop the connection on this path, so the first send fails;
		// once closed, the path gets its normal answer again.
		try (AutoCloseable unreachable = UserTest.serverAnswers("/v1/users/updateRegistration", -1, hits)) {
			launch();
			Backend.await("the failed send", () -> UserTest.logged("Fail to send registration Id to LiveOps Server"));
		}
		// The id the server did not confirm is sent again by the next start, without a new registration.
		launch();
		Backend.await("the id sent again", () -> sends() == 1 && UserTest.logged("Successfully registered with LiveOps server"));
		// Still one listener call: the second start sent the stored id again instead of
		// registering a new one.
		assertEquals(1, listened.size());

		// A confirmed id is kept for 7 days, then registered anew.
		long now = System.currentTimeMillis();
		launch();
		// Leaves the library time to act; no further send is expected for a confirmed id that has
		// not expired.
		Backend.runFor(3500);
		assertEquals(1, sends());
		assertEquals(1, listened.size());
		SharedPreferences stored = app.getSharedPreferences(LiveOpsCommonDAO.LIVEOPS_COMMON_SP, 0);
		long expiry = stored.getLong(LiveOpsCommonDAO.LIVEOPS_IS_REGESTRATIONID_ON_SERVER_EXPIRE_KEY, 0);
		assertEquals(now + Duration.ofDays(7).toMillis(), expiry, 10000);
		// Setting the expiry to just before now makes the stored id count as expired; commit
		// writes it before the next launch reads it.
		stored.edit().putLong(LiveOpsCommonDAO.LIVEOPS_IS_REGESTRATIONID_ON_SERVER_EXPIRE_KEY, now - 1).commit();
		launch();
		Backend.await("the registration after 7 days", () -> sends() == 2);
		assertEquals(2, listened.size());

		// Changing the package's version code makes the next start count as an app update.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(2);
		launch();
		Backend.await("the registration after an app update", () -> sends() == 3);
		assertEquals(3, listened.size());
	}
}
