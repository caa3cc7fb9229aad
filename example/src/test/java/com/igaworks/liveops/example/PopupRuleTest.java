package com.igaworks.liveops.example;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.igaworks.IgawCommon;
import com.igaworks.core.AESGetPuid;
import com.igaworks.dao.CoreIDDAO;
import com.igaworks.liveops.IgawLiveOps;
import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.dao.PopupHistoryDAO;
import com.igaworks.liveops.livepopup.CustomCheckBox;
import com.igaworks.liveops.model.PopupHistoryModel;
import com.igaworks.liveops.pushservice.LiveOpsPushService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the popup choice rests on (jobs-popup.md §4.2, §4.3): campaigns come from the server's
 * popup file, the user logs in and sets targeting data, and showPopUp shows the campaigns that pass,
 * in order. A test reads which campaigns the user sees, closing each popup to see the next.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupRuleTest {

	private static final String URL = "http://rule.test/";
	private static final ZoneId KST = ZoneId.of("Asia/Seoul");

	// The popup history and the library's stored spaces outlive a test in this JVM: ids are unique per test.
	private final String run = "_" + System.nanoTime();
	private final Map<String, Integer> impressions = new HashMap<>();
	private final TimeZone zone = TimeZone.getDefault();
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		Backend.SERVER.url(); // the stand-in server starts before the library's classes load
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The library registers its session listener when its push service loads; sessions that
		// earlier tests left open are ended, then the app comes to the foreground.
		Class.forName(LiveOpsPushService.class.getName());
		IgawCommon.startSession(activity);
		for (int i = 0; i < 4; i++) {
			IgawCommon.endSession();
		}
		IgawCommon.startSession(activity);
	}

	@After
	public void tearDown() {
		IgawLiveOps.destroyAllPopups();
		// Tests move the default zone; the next test gets the JVM's own.
		TimeZone.setDefault(zone);
	}

	@Test
	public void scheduleAndWeekdaysFollowKoreaTime() throws Exception {
		ZonedDateTime now = ZonedDateTime.now(KST);
		DateTimeFormatter day = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
		DateTimeFormatter hms = DateTimeFormatter.ofPattern("HH:mm:ss");
		LocalTime t = now.toLocalTime();
		// The window is clamped so it never wraps past midnight: at 00:03 it starts 00:00:00, at
		// 23:57 it ends 23:59:59.
		String from = t.isAfter(LocalTime.of(0, 5)) ? hms.format(t.minusMinutes(5)) : "00:00:00";
		String to = t.isBefore(LocalTime.of(23, 54)) ? hms.format(t.plusMinutes(5)) : "23:59:59";
		// getValue runs Monday 1 to Sunday 7; % 7 turns Sunday into 0.
		int weekday = now.getDayOfWeek().getValue() % 7; // 0 = Sunday
		StringBuilder otherDays = new StringBuilder();
		for (int d = 1; d < 7; d++) {
			// The six other weekdays, e.g. weekday 3 gives 4,5,6,0,1,2.
			otherDays.append(d == 1 ? "" : ",").append((weekday + d) % 7);
		}
		start(space("s",
				cp("periodNow", 1, "'noticePeriodStart':'" + day.format(now.minusHours(1)) + "','noticePeriodEnd':'" + day.format(now.plusHours(1)) + "'"),
				cp("periodLater", 2, "'noticePeriodStart':'" + day.format(now.plusHours(1)) + "'"),
				cp("periodOver", 3, "'noticePeriodEnd':'" + day.format(now.minusHours(1)) + "'"),
				cp("timeNow", 4, "'noticeTimeStart':'" + from + "','noticeTimeEnd':'" + to + "'"),
				cp("timeLater", 5, "'noticeTimeStart':'" + to + "'"),
				cp("timeOver", 6, "'noticeTimeEnd':'" + from + "'"),
				cp("today", 7, "'noticeDay':[" + weekday + "]"),
				cp("otherDays", 8, "'noticeDay':[" + otherDays + "]")));
		// The device is in a zone far from Korea, on another date than Korea's.
		TimeZone.setDefault(TimeZone.getTimeZone(now.getHour() < 21 ? "Etc/GMT+12" : "Etc/GMT-14"));

		assertEquals(List.of("periodNow", "timeNow", "today"), showAll("s"));
	}

	@Test
	public void testDevicesSkipTheRulesButNotTheStatus() throws Exception {
		// A device's puid is its ad id encrypted; listing it skips period, day and where, but
		// status 1 still hides it.
		String device = AESGetPuid.encrypt(CoreIDDAO.getInstance().getGoogleAdId(activity));
		start(space("d",
				cp("otherDevice", 1, "'puids':['another-device']"),
				cp("pausedForDevice", 2, "'puids':['" + device + "'],'status':1"),
				cp("forDevice", 3, "'puids':['" + device + "'],'noticePeriodEnd':'2020-01-01T00:00:00','noticeDay':[],'where':{'rl_no_key':'x'}"),
				cp("paused", 4, "'status':2"),
				cp("noDeviceList", 5, "'puids':[]")));

		assertEquals(List.of("forDevice", "noDeviceList"), showAll("d"));
	}

	@Test
	public void whereConditionsMatchTheUsersTargetingData() throws Exception {
		// Conditions that should pass are grouped (all must hold), so that few popups open; each
		// one that should fail has its own campaign.
		String[][] cases = {
				{"{}", "Y"},
				{"{'rl_lvl':10,'rl_name':'gold_member','rl_vip':true,'rl_day':'2020-06-01 00:00:00'}", "Y"},
				{"{'rl_lvl':11}", "N"}, {"{'rl_name':'silver'}", "N"}, {"{'rl_vip':false}", "N"},
				{"{'rl_day':'2020-06-02 00:00:00'}", "N"},
				{"{'rl_lvl':{'$ne':9,'$gt':9,'$gte':10,'$lt':11,'$lte':10}}", "Y"},
				{"{'rl_lvl':{'$ne':10}}", "N"}, {"{'rl_lvl':{'$gt':10}}", "N"}, {"{'rl_lvl':{'$gte':11}}", "N"},
				{"{'rl_lvl':{'$lt':10}}", "N"}, {"{'rl_lvl':{'$lte':9}}", "N"}, {"{'rl_lvl':{'$gt':5,'$lt':8}}", "N"},
				// dates: a slash-dated bound compares as a date too
				{"{'rl_day':{'$gt':'2020/05/01 00:00:00','$gte':'2020/06/01 00:00:00','$lt':'2020/07/01 00:00:00','$lte':'2020-06-01 00:00:00'}}", "Y"},
				{"{'rl_day':{'$lt':'2020/05/01 00:00:00'}}", "N"}, {"{'rl_day':{'$gt':'2020/07/01 00:00:00'}}", "N"},
				{"{'rl_day':{'$ne':'2020/06/01 00:00:00'}}", "N"}, {"{'rl_day':{'$lte':'2020/05/31 00:00:00'}}", "N"},
				// keys the user lacks (a bound of 0 writes 0 into the user: G5)
				{"{'rl_none1':{'$ne':5},'rl_none2':{'$gte':0},'rl_none3':{'$exists':false},'rl_none4':0}", "Y"},
				{"{'rl_none5':{'$gte':5}}", "N"}, {"{'rl_none6':{'$lte':5}}", "N"}, {"{'rl_none7':5}", "N"},
				{"{'rl_none8':{'$exists':true}}", "N"},
				{"{'rl_name':{'$regex':'^gold','$exists':true}}", "Y"}, {"{'rl_name':{'$regex':'silver'}}", "N"},
				{"{'$or':[{'rl_lvl':1},{'rl_name':'gold_member'}],'$and':[{'rl_lvl':10},{'rl_vip':true}]}", "Y"},
				{"{'$or':[{'rl_lvl':1},{'rl_vip':false}]}", "N"}, {"{'$and':[{'rl_lvl':10},{'rl_vip':false}]}", "N"},
				{"{'rl_lvl':10,'rl_name':'silver'}", "N"},
				{"{'rl_lvl':{'$in':[10]}}", "N"}, // an operator the library does not know
				{"'rl_lvl is 10'", "N"}, // a where text without braces
		};
		String[] campaigns = new String[cases.length];
		List<String> expected = new ArrayList<>();
		for (int i = 0; i < cases.length; i++) {
			// Order i keeps popups in case order, and the id's index maps a shown popup back to
			// its case.
			campaigns[i] = cp("w" + i, i, "'where':" + cases[i][0]);
			if (cases[i][1].equals("Y")) {
				expected.add(cases[i][0]);
			}
		}
		start(space("w", campaigns));
		IgawLiveOps.setTargetingData(activity, "rl_lvl", 10);
		IgawLiveOps.setTargetingData(activity, "rl_name", "gold_member");
		IgawLiveOps.setTargetingData(activity, "rl_vip", true);
		IgawLiveOps.setTargetingData(activity, "rl_day", "2020-06-01T00:00:00");
		// Waiting on an empty task in the pub queue lets the targeting writes submitted before it
		// run before the popups are chosen.
		IgawCommon.igawPubQueue.submit(() -> { }).get();

		List<String> shown = new ArrayList<>();
		for (String id : showAll("w")) {
			shown.add(cases[Integer.parseInt(id.substring(1))][0]);
		}
		assertEquals(expected, shown);
	}

	@Test
	public void capsCountTheImpressionsPerLifetimeDayHourAndSession() throws Exception {
		start(space("c",
				cp("max", 1, "'noticeMax':2"),
				cp("day", 2, "'noticeLimitTime':0,'noticeLimitMax':2"),
				cp("hour", 3, "'noticeLimitTime':1,'noticeLimitMax':1"),
				cp("session", 4, "'noticeSessionMax':1")));

		// First pass: every cap has room. Second: hour (1 per hour) and session (1) are used up.
		// Third: max and day have reached 2.
		assertEquals(List.of("max", "day", "hour", "session"), showAll("c"));
		assertEquals(List.of("max", "day"), showAll("c"));
		assertEquals(List.of(), showAll("c"));
		// The app leaves for more than 3 minutes: a new session.
		IgawCommon.endSession();
		// The main looper's clock moves 4 minutes, past the 3-minute session gap.
		shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(4));
		IgawCommon.startSession(activity);
		assertEquals(List.of("session"), showAll("c"));
		nextDay();
		// A new day frees the day and hour caps; max stays at its lifetime 2 and session at 1 in
		// this session.
		assertEquals(List.of("day", "hour"), showAll("c"));
	}

	@Test
	public void dontShowTodayHidesTheTickedCampaignUntilTomorrow() throws Exception {
		start(space("t", cp("ticked", 1, ""), cp("notTicked", 2, "")));

		IgawLiveOps.showPopUp(activity, "t" + run, null);
		View popup = popup();
		assertEquals("ticked", shownId(popup));
		impression("t", "ticked");
		find(popup, CustomCheckBox.class).performClick();
		find(popup, Button.class).performClick();
		popup = popup();
		assertEquals("notTicked", shownId(popup));
		impression("t", "notTicked");
		find(popup, Button.class).performClick();
		Backend.await("the choice stored", () -> history("t", "ticked").getIsShowTodayOption() == 0);

		assertEquals(List.of("notTicked"), showAll("t"));
		nextDay();
		assertEquals(List.of("ticked", "notTicked"), showAll("t"));
	}

	/** Serves these spaces, logs the user in and fetches the popup resources, as the app does. */
	private void start(String... spaces) throws Exception {
		Backend.popups(("[" + String.join(",", spaces) + "]").replace('\'', '"'));
		AtomicBoolean loggedIn = new AtomicBoolean();
		AtomicBoolean received = new AtomicBoolean();
		// A fresh login each test (setUserId logs in only when no user is in memory yet).
		LiveOpsUser.login(activity, "rule_user", loggedIn::set);
		Backend.await("the login", loggedIn::get);
		IgawLiveOps.requestPopupResource(activity, received::set);
		// Spaces from earlier tests stay stored, so this waits until this run's key is among them.
		Backend.await("the popup spaces", () -> received.get()
				&& LiveOpsCommonDAO.getInstance().getPopUpSpaces(activity).contains(run));
	}

	private String space(String key, String... campaigns) {
		return "{'popupSpaceKey':'" + key + run + "','placementType':1,'campaigns':[" + String.join(",", campaigns) + "]}";
	}

	/** A web campaign: the page it loads names it. */
	private String cp(String id, int order, String rules) {
		return "{'_id':'" + id + run + "','order':" + order + ",'noticeViewType':1,'webPageUrl':'" + URL + id
				+ "','noticeLinkType':0,'buttonText':'','stopTodayOption':true" + (rules.isEmpty() ? "" : "," + rules) + "}";
	}

	/** Shows the space and returns the campaigns the user sees, closing each popup in turn. */
	private List<String> showAll(String key) {
		List<String> seen = new ArrayList<>();
		IgawLiveOps.showPopUp(activity, key + run, null);
		// At most 100 popups, so a popup that never closes cannot loop forever.
		for (View popup = popup(); popup != null && seen.size() < 100; popup = popup()) {
			seen.add(shownId(popup));
			// The next choice reads the notice count, so each impression is awaited before the
			// popup is closed.
			impression(key, seen.get(seen.size() - 1));
			IgawLiveOps.destroyPopup();
		}
		return seen;
	}

	/** The content of the popup dialog on screen, or null. */
	private View popup() {
		// Runs the dialog work posted to the main thread before looking.
		shadowOf(getMainLooper()).idle();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), WebView.class) != null) {
				return dialog.getWindow().getDecorView();
			}
		}
		return null;
	}

	private String shownId(View popup) {
		return shadowOf(find(popup, WebView.class)).getLastLoadedUrl().substring(URL.length());
	}

	/** Waits until the library has recorded this showing, which the next choice reads. */
	private void impression(String key, String id) {
		// Counts showings per campaign in this test, so the expected notice_count matches the
		// history row.
		int count = impressions.merge(key + id, 1, Integer::sum);
		Backend.await("the impression of " + id, () -> history(key, id) != null && history(key, id).getNotice_count() == count);
	}

	private PopupHistoryModel history(String key, String id) {
		return PopupHistoryDAO.getDAO(activity).getSingleCampaignHistory(key + run, id + run);
	}

	/** The device's local date moves on: its zone moves to one where the date differs from today. */
	private static void nextDay() {
		LocalDate today = LocalDate.now();
		// UTC+14 and UTC-12 are 26 hours apart and never share a date, so one of them always
		// differs from today.
		TimeZone.setDefault(TimeZone.getTimeZone(LocalDate.now(ZoneId.of("Etc/GMT-14")).equals(today) ? "Etc/GMT+12" : "Etc/GMT-14"));
	}

	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
