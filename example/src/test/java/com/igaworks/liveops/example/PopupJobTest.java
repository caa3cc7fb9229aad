/*
 * Drives the popup API the way an app calls it, on a Robolectric Host screen, against the test
 * server. Each test replaces the served popup space with serve, stores it with
 * requestPopupResource and shows it. It then checks the dialog's view tree, the started intents,
 * the server's recorded clicks and requests, and the library's history and restore stores. setUp
 * logs one user in for each test and waits for that login. tearDown closes every popup and clears
 * the listener, so dialogs and events do not carry over to the next test.
 */
package com.igaworks.liveops.example;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.igaworks.IgawCommon;
import com.igaworks.dao.CoreIDDAO;
import com.igaworks.dao.tracking.TrackingActivitySQLiteDB;
import com.igaworks.impl.CommonFrameworkImpl;
import com.igaworks.liveops.IgawLiveOps;
import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.dao.PopupClickRestoreDAO;
import com.igaworks.liveops.dao.PopupHistoryDAO;
import com.igaworks.liveops.dao.RestoreUpdateConversionDAO;
import com.igaworks.liveops.livepopup.CustomCheckBox;
import com.igaworks.liveops.livepopup.LiveOpsDeepLinkEventListener;
import com.igaworks.liveops.livepopup.LiveOpsPopupEventListener;
import com.igaworks.liveops.model.PopupHistoryModel;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;


import static com.igaworks.liveops.example.Backend.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The popup jobs (issue 8, jobs 13-17) through IgawLiveOps as an app calls it. */
@RunWith(RobolectricTestRunner.class)
public class PopupJobTest {

	/** An app screen whose window shows the progress feature the web popup drives. */
	public static class Host extends Activity {
		/**
		 * The theme and the progress feature are set before super.onCreate and setContentView,
		 * because a window feature must be requested before any content is added.
		 * webPopupProgressGoesToTheWindowProgressOnItsScale reads that progress bar.
		 */
		@Override
		protected void onCreate(Bundle state) {
			setTheme(android.R.style.Theme_Material_NoActionBar);
			requestWindowFeature(Window.FEATURE_PROGRESS);
			super.onCreate(state);
			setContentView(new FrameLayout(this));
		}
	}

	/**
	 * noticeViewType values to pass to cp.
	 */
	private static final int IMAGE = 0, WEB = 1;

	private Activity activity;
	/**
	 * Popup listener calls in arrival order, which await conditions read; the list is synchronized
	 * because the listener may add to it while a condition is reading.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() {
		// Runs Backend's static setup first, so the library picks up the server's URL.
		SERVER.url();
		activity = Robolectric.buildActivity(Host.class).setup().get();
		// initialize runs once per JVM: its activity listeners stay registered across tests, and
		// they are registered later rather than at once, hence the wait.
		if (CommonFrameworkImpl.getActivityListeners().isEmpty()) {
			IgawLiveOps.initialize(activity);
			Backend.await("initialize", () -> !CommonFrameworkImpl.getActivityListeners().isEmpty());
		}
		// The library's DAO singletons keep the prefs of the first test; make this test one install.
		LiveOpsCommonDAO.getInstance().setAdid(activity, CoreIDDAO.getInstance().getGoogleAdId(activity));
		IgawCommon.setUserId(activity, "popup_user");
		IgawCommon.startSession(activity);
		// Later steps need a logged-in user; without one, showPopUp first waits for the login, as
		// showPopUpBeforeTheLoginLogsTheUserInAndShows checks.
		Backend.await("the user logged in", () -> LiveOpsUser.getLiveOpsUser() != null);
		IgawLiveOps.setLiveOpsPopupEventListener(new LiveOpsPopupEventListener() {
			public void onPopupClick() {
				events.add("click");
			}

			public void onCancelPopupBtnClick() {
				events.add("cancel");
			}
		});
	}

	@After
	public void tearDown() {
		// Closes whatever a test left open and drops the listener, so the next test's dialogs and
		// events start empty; endSession pairs with the startSession in setUp.
		IgawLiveOps.destroyAllPopups();
		IgawLiveOps.setLiveOpsPopupEventListener(null);
		IgawCommon.endSession();
	}

	@Test
	public void requestPopupResourceStoresTheSpacesAndTellsTheListener() throws Exception {
		serve("s13", cp("a13", 1, WEB, 0));
		List<String> told = new ArrayList<String>();
		// The listener reads the stored spaces at the moment it is told, so finding s13 there
		// shows the spaces were stored first.
		IgawLiveOps.requestPopupResource(activity, ok -> told.add(ok + " " + LiveOpsCommonDAO.getInstance().getPopUpSpaces(activity)));
		Backend.await("onReceiveResource", () -> !told.isEmpty());
		assertTrue(told.get(0), told.get(0).startsWith("true ") && told.get(0).contains("\"s13\"")); // stored before the app is told

		// While getPopups answers 500, the listener is told false.
		failing("/v1/users/getPopups", () -> assertFalse(request()));
	}

	@Test
	public void showPopUpShowsTheFirstCampaignByOrderAndRecordsItsImpression() throws Exception {
		// Served out of order: a14 has order 1, so it is the one shown and b14 is not. The image
		// campaign with link type 1 shows the Open and Close buttons.
		serve("s14", cp("b14", 2, IMAGE, 1), cp("a14", 1, IMAGE, 1));
		show("s14", null);

		assertEquals(List.of("Open", "Close"), texts(ShadowDialog.getLatestDialog(), Button.class));
		Backend.await("the impression", () -> TrackingActivitySQLiteDB.impressions.stream()
				.anyMatch(i -> i.spaceId.equals("s14") && i.conversionKey.equals(ck("a14")) && i.isFirstTime));
		// Showing a campaign records a history row with a count of 1; b14 was never shown, so it
		// has no row.
		Backend.await("the campaign history", () -> history("s14", "a14") != null);
		assertEquals(1, history("s14", "a14").getNotice_count());
		assertNull(history("s14", "b14"));
	}

	/** Before its user is logged in, showPopUp waits, then logs the saved user in and shows the popup. */
	@Test
	public void showPopUpBeforeTheLoginLogsTheUserInAndShows() throws Exception {
		serve("s14w", cp("w14", 1, WEB, 0));
		assertTrue(request());
		// Clearing the static user makes the library act as if nobody had logged in yet; showPopUp
		// then logs in the id that setUp saved.
		java.lang.reflect.Field user = LiveOpsUser.class.getDeclaredField("staticUser");
		user.setAccessible(true);
		user.set(null, null);
		IgawLiveOps.showPopUp(activity, "s14w", null);
		Backend.await("the popup", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("https://notice.example.com/w14", shownPage());
	}

	@Test
	public void anImageThatFailsToLoadGivesWayToTheNextCampaign() throws Exception {
		JsonObject broken = cp("x14", 1, IMAGE, 1);
		// The image server answers 404 for missing.png, so x14 never loads; y14 is shown instead,
		// and x14 gets no impression.
		broken.addProperty("img", Backend.pngUrl().replace("image.png", "missing.png"));
		serve("s14x", broken, cp("y14", 2, WEB, 0));
		show("s14x", null);

		Backend.await("the next campaign", () -> !views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).isEmpty());
		assertEquals("https://notice.example.com/y14", shownPage());
		assertTrue(TrackingActivitySQLiteDB.impressions.stream().noneMatch(i -> i.conversionKey.equals(ck("x14"))));
	}

	@Test
	public void clickingAUrlPopupOpensTheTrackedLandingLinkAndConvertsOnce() throws Exception {
		serve("s15", cp("u15", 1, IMAGE, 1));
		show("s15", null);
		// Waits for the history row, so that the click comes after the image is shown.
		Backend.await("the image shown", () -> history("s15", "u15") != null);
		button("Open").performClick();

		Backend.await("the landing page", () -> events.contains("click") && shadowOf(activity).peekNextStartedActivity() != null);
		Intent landing = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, landing.getAction());
		// The landing goes through the server's noticelink with the app key, ck, ad id, user and
		// doConversion=true, instead of going straight to linkUrl.
		assertEquals(SERVER.url() + "/v1/referrallink/noticelink?ak=example_app_key&ck=" + ck("u15") + "&agreement_key="
				+ CoreIDDAO.getInstance().getGoogleAdId(activity) + "&usn=popup_user&doConversion=true", landing.getDataString());

		// Once history holds the conversion, a second click sends doConversion=false, so the
		// campaign converts once.
		Backend.await("the conversion kept", () -> history("s15", "u15").getIsDoConversionTrue() == 1);
		button("Open").performClick();
		Backend.await("the second landing", () -> shadowOf(activity).peekNextStartedActivity() != null);
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("&doConversion=false"));
	}

	@Test
	public void clickingADeepLinkPopupTracksTheClickAndHandsOnTheLink() throws Exception {
		// Both campaigns use link type 2. d15 carries a JSON deep link, which is handed to the
		// app's listener. e15 carries a deep-link URL, which is opened as a browsable VIEW intent.
		// Each click is also tracked once on the server.
		JsonObject json = cp("d15", 1, IMAGE, 2);
		json.addProperty("deepLink", "{\"screen\":\"event\"}");
		JsonObject scheme = cp("e15", 2, IMAGE, 2);
		scheme.addProperty("deepLinkUrl", "myapp://shop/gems");
		serve("s15d", json, scheme);
		List<String> deepLinks = new ArrayList<String>();
		show("s15d", deepLinks::add);

		button("Open").performClick();
		Backend.await("the deep link", () -> !deepLinks.isEmpty() && events.contains("click") && clicks(ck("d15")).size() == 1);
		assertEquals("{\"screen\":\"event\"}", deepLinks.get(0));
		// The tracked click carries the same app key, ad id, user and doConversion as the landing
		// link does.
		Map<String, String> click = clicks(ck("d15")).get(0);
		assertEquals("example_app_key", click.get("ak"));
		assertEquals(CoreIDDAO.getInstance().getGoogleAdId(activity), click.get("agreement_key"));
		assertEquals("popup_user", click.get("usn"));
		assertEquals("true", click.get("doConversion"));

		// Closing d15 shows e15, the next campaign by order.
		IgawLiveOps.destroyPopup();
		button("Open").performClick();
		Backend.await("the deep-link URL", () -> shadowOf(activity).peekNextStartedActivity() != null && clicks(ck("e15")).size() == 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("myapp://shop/gems", intent.getDataString());
		assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
	}

	@Test
	public void destroyPopupShowsTheNextCampaignAndBackOnTheLastTellsTheListener() throws Exception {
		serve("s16", cp("a16", 1, WEB, 0), cp("b16", 2, WEB, 0));
		show("s16", null);
		Dialog first = ShadowDialog.getLatestDialog();

		// The next campaign opens in a new dialog, so the earlier reference is checked to be
		// closed.
		IgawLiveOps.destroyPopup();
		Dialog last = ShadowDialog.getLatestDialog();
		assertFalse(first.isShowing());
		assertEquals("https://notice.example.com/b16", shownPage());
		// Pressing back on the last campaign closes it and reports a cancel.
		last.onBackPressed();
		Backend.await("onCancelPopupBtnClick", () -> events.contains("cancel"));
		assertFalse(last.isShowing());

		// Shown again from the first campaign; destroyAllPopups closes it without opening another,
		// so the latest dialog is still this one.
		IgawLiveOps.showPopUp(activity, "s16", null);
		Dialog again = ShadowDialog.getLatestDialog();
		IgawLiveOps.destroyAllPopups();
		assertFalse(again.isShowing());
		assertEquals(again, ShadowDialog.getLatestDialog());
	}

	@Test
	public void dontShowTodayHidesTheCampaignForTheRestOfTheDay() throws Exception {
		serve("s16t", cp("t16", 1, WEB, 0), cp("v16", 2, WEB, 0));
		show("s16t", null);
		Backend.await("the campaign history", () -> history("s16t", "t16") != null);

		// Ticking the check box on t16 and closing moves on to v16; closing v16 leaves nothing
		// open, and t16's history then records the opt-out as 0.
		views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CustomCheckBox.class).get(0).performClick();
		button("Close").performClick();
		assertEquals("https://notice.example.com/v16", shownPage());
		button("Close").performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Backend.await("the opt-out stored", () -> history("s16t", "t16").getIsShowTodayOption() == 0);

		// When the space is shown again the same day, t16 is skipped and v16 comes first.
		IgawLiveOps.showPopUp(activity, "s16t", null);
		assertEquals("https://notice.example.com/v16", shownPage());
	}

	@Test
	public void resumeResendsAStoredPopupClickAndAStoredConversion() throws Exception {
		JsonObject json = cp("r17", 1, IMAGE, 2);
		json.addProperty("deepLink", "{}");
		serve("s17", json);
		show("s17", null);
		// Starts with no stored conversion, so the wait below sees only the one made here.
		RestoreUpdateConversionDAO.getInstance().clear(activity);
		Backend.await("no conversion stored", () -> !RestoreUpdateConversionDAO.getInstance().needRestore(activity));
		// While noticelink fails, the click is kept in the restore prefs instead of reaching the
		// server.
		failing("/v1/referrallink/noticelink", () -> {
			button("Open").performClick();
			Backend.await("the click stored", () -> !PopupClickRestoreDAO.getPopupClickRestoreSP(activity).getAll().isEmpty());
		});
		// In the same way, a failed updateConversion is kept to be sent again later.
		failing("/v1/users/updateConversion", () -> {
			LiveOpsUser.updateConversion(activity, 17042, 7);
			Backend.await("the conversion stored", () -> RestoreUpdateConversionDAO.getInstance().needRestore(activity));
		});
		// Neither the click nor the conversion has reached the server yet.
		assertTrue(clicks(ck("r17")).isEmpty());

		// resume sends both again: the click arrives once, and the stored conversion is cleared
		// after a request with the same ck.
		IgawLiveOps.resume(activity);
		Backend.await("the click resent", () -> clicks(ck("r17")).size() == 1);
		Backend.await("the conversion resent", () -> !RestoreUpdateConversionDAO.getInstance().needRestore(activity));
		assertTrue(SERVER.requests.stream().anyMatch(r -> r.path().equals("/v1/users/updateConversion") && r.body().contains("\"ck\":17042")));
	}

	@Test
	public void webPopupProgressGoesToTheWindowProgressOnItsScale() throws Exception {
		serve("s7", cp("w7", 1, WEB, 0));
		show("s7", null);
		WebView web = (WebView) views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).get(0);
		// Page progress of 50 out of 100 maps onto the window's 0 to 10000 scale: 50 x 100 = 5000.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
		ProgressBar bar = activity.getWindow().findViewById(Resources.getSystem().getIdentifier("progress_horizontal", "id", "android"));
		assertEquals(5000, bar.getProgress());
	}

	// --- helpers ---

	/** Serves one popup space with these campaigns. */
	private static void serve(String space, JsonObject... campaigns) throws Exception {
		// Writes an array with one space, replacing whatever was served before, so spaces from
		// earlier tests are gone.
		JsonObject json = new JsonObject();
		json.addProperty("popupSpaceKey", space);
		json.addProperty("placementType", 1);
		json.add("campaigns", new Gson().toJsonTree(campaigns));
		Backend.popups("[" + json + "]");
	}

	/** A campaign shown to everyone now, its ck made from its id. */
	private static JsonObject cp(String id, int order, int viewType, int linkType) {
		// Written with single quotes that are then turned into double quotes, so no value here may
		// contain a quote of either kind; buttonText is Open, which button("Open") looks for.
		return JsonParser.parseString(("{'_id':'" + id + "','popupSpaceId':'sp','name':'" + id + "','order':" + order
				+ ",'status':0,'noticePeriodStart':'2020-01-01T00:00:00','noticePeriodEnd':'2099-12-31T23:59:59','where':{},"
				+ "'noticeViewType':" + viewType + ",'img':'" + Backend.pngUrl() + "','webPageUrl':'https://notice.example.com/" + id + "',"
				+ "'noticeLinkType':" + linkType + ",'buttonText':'Open','linkUrl':'https://shop.example.com/" + id + "',"
				+ "'deepLink':'','deepLinkUrl':'','stopTodayOption':true,'ck':'" + ck(id) + "','sub_ck':'1'}").replace('\'', '"'))
				.getAsJsonObject();
	}

	private static String ck(String id) {
		// The same id always gives the same ck, so tests can find a campaign's clicks and
		// impressions on the server by its id.
		return String.valueOf(Math.abs(id.hashCode()));
	}

	/** requestPopupResource, then showPopUp once the listener says yes. */
	private void show(String space, LiveOpsDeepLinkEventListener listener) {
		// The dialog must already be showing when showPopUp returns, with no looper run, because
		// setUp has logged the user in.
		assertTrue(request());
		IgawLiveOps.showPopUp(activity, space, listener);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * null when the campaign has never been shown.
	 */
	private PopupHistoryModel history(String space, String campaign) {
		return PopupHistoryDAO.getDAO(activity).getSingleCampaignHistory(space, campaign);
	}

	private static List<Map<String, String>> clicks(String ck) {
		// Locked because server threads add clicks; the result is a new list, so it can be read
		// after the lock is released.
		synchronized (SERVER.clicks) {
			return SERVER.clicks.stream().filter(c -> ck.equals(c.get("ck"))).collect(Collectors.toList());
		}
	}

	private static String shownPage() {
		// The first WebView in the latest dialog, and the URL it loaded last.
		WebView web = (WebView) views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).get(0);
		return shadowOf(web).getLastLoadedUrl();
	}

	private static Button button(String text) {
		// The first button with that text in the latest dialog, searching depth first.
		for (View b : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class)) {
			if (((Button) b).getText().toString().equals(text)) {
				return (Button) b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	private static List<String> texts(Dialog dialog, Class<?> type) {
		return views(dialog.getWindow().getDecorView(), type).stream().map(v -> ((TextView) v).getText().toString()).collect(Collectors.toList());
	}

	/** requestPopupResource, and what its listener was told. */
	private boolean request() {
		List<Boolean> told = new ArrayList<Boolean>();
		// Only the first answer counts.
		IgawLiveOps.requestPopupResource(activity, told::add);
		Backend.await("onReceiveResource", () -> !told.isEmpty());
		return told.get(0);
	}

	/**
	 * Depth first, with a parent before its children, so the first match is the outermost one.
	 */
	private static List<View> views(View view, Class<?> type) {
		List<View> found = new ArrayList<View>();
		if (type.isInstance(view)) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}

	/** Runs the body while the stand-in answers this path with HTTP 500. */
	private static void failing(String path, Runnable body) throws Exception {
		// Backend.answer's handler takes over the path until the try ends, even if the body
		// throws; -1 sends the 500 with no body.
		try (AutoCloseable failing = Backend.answer(path, ex -> {
			ex.sendResponseHeaders(500, -1);
			ex.close();
		})) {
			body.run();
		}
	}
}
