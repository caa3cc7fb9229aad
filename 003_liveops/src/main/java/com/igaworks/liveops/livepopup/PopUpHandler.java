/*
 * Chooses and shows a LiveOps popup campaign for a space key, reading a cached JSON list of popup
 * spaces that storePopUpSpaces2SP writes after the server replies. checkAvailableCampaign resets
 * the shared static state and calls getSpaceInfo. That method filters each campaign of the
 * matching space by stop-today flag, status, test-device list, a schedule in KST, impression caps
 * from PopupHistoryDAO, weekday and a where condition checked against LiveOpsUser by isUserMatch
 * and singleJSONObjectCheck. The surviving campaigns are sorted, the first goes to showPopup and
 * the rest stay queued in currentPopupCpList. All state lives in static fields, so each new check
 * replaces the dialog, activity and callback of the previous one, and the Unity helpers hide and
 * re-show that same dialog.
 */
package com.igaworks.liveops.livepopup;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.WindowManager;

import com.igaworks.core.AESGetPuid;
import com.igaworks.dao.CoreIDDAO;
import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.dao.PopupHistoryDAO;
import com.igaworks.liveops.model.CampaignComparator;
import com.igaworks.liveops.model.LiveOpsPopupCampaign;
import com.igaworks.liveops.model.LiveOpsPopupSpace;
import com.igaworks.liveops.model.PopupHistoryModel;
import com.igaworks.liveops.net.PopupTrackingHttpManager;
import com.igaworks.liveops.pushservice.PushServiceImpl;
import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.liveops.utils.LiveOpsUtils;
import com.igaworks.util.image.ImageDownloader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopUpHandler {

	/**
	 * The single dialog created by showPopup; a new call dismisses and replaces it, and
	 * releaseMemoryLeak clears it.
	 */
	public static LiveOpsPopup popupDialog;
	/**
	 * Activity passed to checkAvailableCampaign; it is also the context for most log calls and for
	 * condition checks, and it stays set until releaseMemoryLeak runs.
	 */
	public static Activity dialogOpenner;
	/**
	 * Campaigns that passed every filter, sorted, with the shown one already removed, so it holds
	 * only the ones still waiting; restorePopupForUnity needs it non-empty.
	 */
	public static List<LiveOpsPopupCampaign> currentPopupCpList;
	/**
	 * Campaign given to the dialog now shown; it is taken from the head of the sorted list before
	 * that list is shortened.
	 */
	public static LiveOpsPopupCampaign currentPopupCp;
	public static String currentSpaceId;
	/**
	 * Placement type read from the matching space entry and passed on to LiveOpsPopup.
	 */
	public static int currentPlacementType; //placementType

	/**
	 * Deep-link listener passed to every dialog this class opens; it is kept until
	 * releaseMemoryLeak nulls it.
	 */
	public static LiveOpsDeepLinkEventListener callback;
	public static LiveOpsPopupEventListener mLiveOpsPopupEventListener;

	/*****************************************
	 * Void api to open pop up
	 * 
	 * @param activity
	 * @param spaceKey
	 * @param cb
	 */
	public static void checkAvailableCampaign(Activity activity, String spaceKey, LiveOpsDeepLinkEventListener cb){
		// An open dialog is dismissed first so a new check never stacks two popups.
		if(popupDialog!=null && popupDialog.isShowing()){
			popupDialog.dismiss();
		}

		// The new activity and listener overwrite the previous ones, so only the latest caller is
		// remembered.
		dialogOpenner = activity;
		callback = cb;
		// The old queue is cleared before the lookup so a failed lookup cannot leave campaigns
		// from an earlier space behind.
		currentPopupCpList = null;
		LiveDialogContentsCreator.popup_webview = null;

		// Conversions held by the tracking manager are per popup round, so they are emptied before
		// new campaigns are picked.
		if(PopupTrackingHttpManager.TempProcessedConversionList != null){
			if(PopupTrackingHttpManager.TempProcessedConversionList.size() > 0){
				PopupTrackingHttpManager.TempProcessedConversionList.clear();
			}
		}

		// Returns null only when no stored space has this key or the stored JSON cannot be read; a
		// found space may carry a null list (no campaigns at all) or an empty list (none passed
		// the filters).
		LiveOpsPopupSpace space = getSpaceInfo(dialogOpenner, spaceKey);
		// A found space with no eligible campaign shows nothing and, unlike the null case, leaves
		// the static fields set.
		if(null != space){
			currentPopupCpList = space.getCampaigns(); //fetches the campaign list for the provided spaceKey
			currentSpaceId = spaceKey;
			currentPlacementType = space.getPlacementType();

			//Popup campaign is fetched for a particular spaceKey
			if(null != currentPopupCpList
					&& currentPopupCpList.size() > 0) {

				// Sort campaigns
				Collections.sort(currentPopupCpList, new CampaignComparator());

				// shows the first campaign after sorting
				currentPopupCp = currentPopupCpList.get(0);
				// The head is removed so the list holds only the rest; with sorted campaigns A, B
				// and C, A is shown and the list becomes B, C.
				currentPopupCpList.remove(0);
				showPopup(dialogOpenner, currentPlacementType, currentSpaceId, currentPopupCp, callback);
			}
		} else {
			Log.i("LiveOps", "No available popup campaign found");
			// Nothing to show, so every static reference to the activity, listener and dialog is
			// dropped.
			releaseMemoryLeak();
		}
	}

	/**
	 * Clears all shared popup state; closePopup runs first so the contents provider can check its
	 * state while popupDialog is still set, and only then is the dialog dismissed and nulled. Any
	 * exception is logged and swallowed.
	 */
	private static void releaseMemoryLeak() {
		try{
			closePopup();

			LiveDialogContentsCreator.popup_webview = null;
			currentPopupCp = null;
			dialogOpenner = null;
			currentPopupCpList = null;
			callback = null;

			if (null != popupDialog && popupDialog.isShowing()){
				popupDialog.dismiss();
			}
			popupDialog = null;

		}catch(Exception ex){
			Log.d("LiveOps", "releaseMemory >> Exception: " + ex.getMessage());
		}
	}

	/**
	 * Builds the popup space for spaceKey from the stored JSON array, keeping only campaigns that
	 * pass every check; test devices skip the schedule, cap, weekday and where checks. It returns
	 * the space for the first entry whose key matches, or null when none matches or a JSON error
	 * occurs, in which case campaigns already collected are lost.
	 */
	public static LiveOpsPopupSpace getSpaceInfo(Context context, String spaceKey){
		// test device check
		String google_ad_id = LiveOpsCommonDAO.getInstance().getAdid(context);
		String update_google_ad_id = CoreIDDAO.getInstance().getGoogleAdId(context);
		if(google_ad_id.equals("") && !update_google_ad_id.equals("")){
			google_ad_id = update_google_ad_id;
			LiveOpsCommonDAO.getInstance().setAdid(context, update_google_ad_id);
		}
		if(google_ad_id.equals("")){
			Log.i("LiveOps","@getSpaceInfo: google_ad_id is null");
		}

		// Stays empty if encryption fails, and is later compared against each campaign's
		// test-device list.
		String testDevicePuid = "";
		try {
			testDevicePuid = AESGetPuid.encrypt(google_ad_id);
		} catch (Exception e) {
			Log.e("LiveOps", "get AES puid ERROR : " + e.getMessage().toString());
		}

		//Time zone
		Calendar mCurrentKSTDateTime = Calendar.getInstance(TimeZone.getTimeZone(TIME_ZONE_GMT_PLUS_9));
		Calendar mCurrentLocalDateTime = Calendar.getInstance();

		//Time now
		String currentKST_str = LiveOpsUtils.GetKSTdatetimeAsString();
		// The KST string follows "yyyy-MM-dd HH:mm:ss", so index 11 is where the hour starts and
		// the substring is just "HH:mm:ss".
		String time_now_str = currentKST_str.substring(11);
		Calendar nowKSTCal = Calendar.getInstance();
		// timeNowCal receives a time-only parse, so its date part is the fixed default date
		// SimpleDateFormat uses when the pattern has no date; notice times parsed the same way
		// share that date, so only clock times are compared. A failed parse leaves either calendar
		// at the current device time.
		Calendar timeNowCal = Calendar.getInstance();

		try {
			timeNowCal.setTime(LIVEOPS_TIME_FORMAT.parse(time_now_str));
		} catch (ParseException e2) {
			e2.printStackTrace();
		}
		try {
			nowKSTCal.setTime(DB_DATE_FORMAT.parse(currentKST_str));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		LiveOpsLogger.logging(context, "LiveOps", "Now KST time: " + currentKST_str + " Date: " + mCurrentKSTDateTime.get(Calendar.DAY_OF_WEEK), LiveOpsLogger.LOG_I, true);
		LiveOpsLogger.logging(context, "LiveOps", "Now local time: " + DB_DATE_FORMAT.format(mCurrentLocalDateTime.getTime()) +" Date: " + mCurrentLocalDateTime.get(Calendar.DAY_OF_WEEK), LiveOpsLogger.LOG_I, true);
		JSONArray cpjsonArray;

		try {
			// The JSON array text saved by storePopUpSpaces2SP; an empty string skips all parsing
			// and returns null.
			String json = LiveOpsCommonDAO.getInstance().getPopUpSpaces(context);

			if(!json.isEmpty()) {
				JSONArray popupInfo = new JSONArray(json);

				if(popupInfo.length() > 0){
					for(int i = 0; i < popupInfo.length(); i++){
						// getString throws if an entry lacks the space key, which ends the whole
						// lookup through the JSONException handler.
						String spaceId =  popupInfo.getJSONObject(i).getString(PopUpHandler.POPUP_SPACE_KEY); // spaceId to check spaceKey is there or not
						// The first entry with this key wins, because both branches below return
						// from the method.
						if(spaceId.equals(spaceKey)){
							JSONObject spaceObj = popupInfo.getJSONObject(i);

							//Space Key
							String _spaceKey = spaceKey;
							//placementType
							int _placementType = spaceObj.getInt(PopUpHandler.PLACEMENT_TYPE_KEY);
							//campaign list
							cpjsonArray = spaceObj.getJSONArray(PopUpHandler.CAMPAIGNS_KEY); //returns campaign list
							//declare campaign list object
							List<LiveOpsPopupCampaign> _campaigns = new ArrayList<LiveOpsPopupCampaign>();

							// An empty campaigns array gives a null list, while a non-empty array
							// whose campaigns all fail gives an empty list.
							if(cpjsonArray.length() > 0){
								LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: " + _spaceKey + ". Checking campaign list...", LiveOpsLogger.LOG_D, true);

								for (int j = 0; j < cpjsonArray.length(); j++){
									LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: " + _spaceKey + ". Checking campaign: " + (j+1), LiveOpsLogger.LOG_D, true);

									//cpObj by each index, use for loop
									JSONObject cpObj = cpjsonArray.getJSONObject(j);

									LiveOpsLogger.logging(dialogOpenner, "LiveOps", "CP: " + cpObj.toString(), LiveOpsLogger.LOG_D, true);
									//LiveOpsPopupCampaign object to fill fill server response
									LiveOpsPopupCampaign cp = new LiveOpsPopupCampaign();

									// The id is required; if it is missing, getString throws and
									// the whole lookup returns null.
									String campaignId = cpObj.getString(PopUpHandler.CAMPAIGN_ID_KEY); //required
									// Null when this campaign was never shown in this space, which
									// also skips every impression cap below.
									PopupHistoryModel popupHistory = PopupHistoryDAO.getDAO(context).getSingleCampaignHistory(_spaceKey, campaignId);
									// Defaults to now and is overwritten with the last shown time
									// only where history exists.
									Calendar lastShownTime_Cal = Calendar.getInstance();
									String lastShownTime_str = "";

									if(popupHistory != null){
										lastShownTime_str = popupHistory.getLast_time_shown();

										// The stop-today flag holds only on the local calendar day
										// it was set, and both year and day of year must match;
										// shown at 23:00 and checked at 01:00 the next day, the
										// days differ and the flag is reset.
										if(popupHistory.getIsShowTodayOption() == PopupHistoryDAO.isShowTodayFalse){
											lastShownTime_Cal.setTime(LiveOpsUtils.StringDateToDate(lastShownTime_str));
											boolean sameDate = (mCurrentLocalDateTime.get(Calendar.YEAR) == lastShownTime_Cal.get(Calendar.YEAR)) && ((mCurrentLocalDateTime.get(Calendar.DAY_OF_YEAR) == lastShownTime_Cal.get(Calendar.DAY_OF_YEAR)));

											//check stopTodayOption
											if(sameDate){
												LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: " + _spaceKey + ". Campaign: " + (j+1) + " : 오늘 하루 그만보기 option is set and still valid", LiveOpsLogger.LOG_I, true);
												continue;
											} 
											else{
												// The expired flag is written back as true so later
												// checks no longer treat the campaign as stopped.
												PopupHistoryDAO.getDAO(dialogOpenner).updateShowTodayOption(_spaceKey, campaignId, PopupHistoryDAO.isShowTodayTrue);
												LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: " + _spaceKey + ". Campaign: " + (j+1) + " : 오늘 하루 그만보기 Expire. Reset flag.", LiveOpsLogger.LOG_I, true);
											}
										}
									}

									// A missing or zero status means active; any other code skips
									// the campaign.
									if(!cpObj.isNull("status") && cpObj.getInt("status") != 0){
										LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: " + _spaceKey + ". Campaign: " + (j+1) +" : Expire or pause. Status code: " + cpObj.getInt("status"), LiveOpsLogger.LOG_I, true);
										continue;
									}

									// reset per campaign
									isTestDevice = false;

									// Check test device
									if(!cpObj.isNull("puids")){
										JSONArray testPuid = cpObj.getJSONArray("puids");
										if (testPuid.length() > 0) {
											for (int k = 0; k < testPuid.length(); k++) {
												String puid = testPuid.getString(k);
												if (testDevicePuid.equals(puid)) {
													isTestDevice = true;
													LiveOpsLogger.logging(context, "LiveOps", "This is test device", LiveOpsLogger.LOG_I, true);
													break;
												}
	
											}
	
											if(!isTestDevice){
												LiveOpsLogger.logging(context, "LiveOps", "This is a test campaign but this device is not a test device", LiveOpsLogger.LOG_I, true);
												continue;
											}
										}
									}

									// A test device takes the campaign at once, with no schedule,
									// cap, weekday or where check.
									if(isTestDevice){
										// Every display field is optional; a missing or JSON null
										// key leaves the campaign's own default in place.
										if(!cpObj.isNull(PopUpHandler.CAMPAIGN_ID_KEY)){
											cp.setCampaignId(cpObj.getString(PopUpHandler.CAMPAIGN_ID_KEY));
										}
										if(!cpObj.isNull(PopUpHandler.POPUP_SPACE_ID)){
											cp.setPopupSpaceId(cpObj.getString(PopUpHandler.POPUP_SPACE_ID));
										}
										if(!cpObj.isNull(PopUpHandler.NAME_KEY)){
											cp.setCampaignName(cpObj.getString(PopUpHandler.NAME_KEY));
										}
										if(!cpObj.isNull(PopUpHandler.ORDER_KEY)){
											cp.setOrder(cpObj.getInt(PopUpHandler.ORDER_KEY));
										}
										if(!cpObj.isNull(PopUpHandler.NOTICE_VIEW_TYPE)){
											cp.setNoticeViewType(cpObj.getInt(PopUpHandler.NOTICE_VIEW_TYPE));
										}
										if(!cpObj.isNull(PopUpHandler.IMAGE_URL_KEY)){
											cp.setImg(cpObj.getString(PopUpHandler.IMAGE_URL_KEY));
										}
										if(!cpObj.isNull(PopUpHandler.WEB_URL_KEY)){
											cp.setWebPageUrl(cpObj.getString(PopUpHandler.WEB_URL_KEY));
										}
										if(!cpObj.isNull(PopUpHandler.NOTICE_LINK_TYPE_KEY)){
											cp.setNoticeLinkType(cpObj.getInt(PopUpHandler.NOTICE_LINK_TYPE_KEY));
										}
										if(!cpObj.isNull(PopUpHandler.BUTTON_TEXT_KEY)){
											cp.setButtonText(cpObj.getString(PopUpHandler.BUTTON_TEXT_KEY));
										}
										if(!cpObj.isNull(PopUpHandler.LINK_URL_KEY)){
											cp.setLinkUrl(cpObj.getString(PopUpHandler.LINK_URL_KEY));
										}
										if(!cpObj.isNull(PopUpHandler.DEEPLINK_TYPE_KEY)){
											cp.setDeepLink(cpObj.getString(PopUpHandler.DEEPLINK_TYPE_KEY));
										}
										if(!cpObj.isNull(PopUpHandler.DEEPLINK_URL_KEY)){
											cp.setDeepLinkUrl(cpObj.getString(PopUpHandler.DEEPLINK_URL_KEY));
										}
										if(!cpObj.isNull(PopUpHandler.STOP_TODAY_OPTION_KEY)){
											cp.setStopTodayOption(cpObj.getBoolean(PopUpHandler.STOP_TODAY_OPTION_KEY));
										}
										if (!cpObj.isNull(PopUpHandler.CK_KEY)) {
											cp.setCk(cpObj.getString(PopUpHandler.CK_KEY));
										}
										if (!cpObj.isNull(PopUpHandler.SUB_CK_KEY)) {
											cp.setSub_ck(cpObj.getString(PopUpHandler.SUB_CK_KEY));
										}

										_campaigns.add(cp);

									} else {
										// check notice schedule
										boolean noticePeriodStart_isMatch = true;
										boolean noticePeriodEnd_isMatch = true;
										boolean noticeTimeStart_isMatch = true;
										boolean noticeTimeEnd_isMatch = true;
										String noticePeriodStart_str = "";
										Calendar noticePeriodStart_cal = Calendar.getInstance();
										String noticePeriodEnd_str = "";
										Calendar noticePeriodEnd_cal = Calendar.getInstance();
										String noticeTimeStart_str = "";
										Calendar noticeTimeStart_cal = Calendar.getInstance();
										String noticeTimeEnd_str = "";
										Calendar noticeTimeEnd_cal = Calendar.getInstance();

										// Getting data for checking schedules
										// Getting notice period variables
										if(!cpObj.isNull(PopUpHandler.NOTICE_PERIOD_START_KEY)){
											noticePeriodStart_str = cpObj.getString(PopUpHandler.NOTICE_PERIOD_START_KEY);
										}
										if(!cpObj.isNull(PopUpHandler.NOTICE_PERIOD_END_KEY)){
											noticePeriodEnd_str = cpObj.getString(PopUpHandler.NOTICE_PERIOD_END_KEY);
										}
										if(!cpObj.isNull(PopUpHandler.NOTICE_TIME_START_KEY)){
											noticeTimeStart_str = cpObj.getString(PopUpHandler.NOTICE_TIME_START_KEY);
										}
										if(!cpObj.isNull(PopUpHandler.NOTICE_TIME_END_KEY)){
											noticeTimeEnd_str = cpObj.getString(PopUpHandler.NOTICE_TIME_END_KEY);
										}
										LiveOpsLogger.logging(context, "LiveOps", "noticePeriodStart_str: " + noticePeriodStart_str + " noticePeriodEnd_str: " +
												noticePeriodEnd_str + " noticeTimeStart: " + noticeTimeStart_str + " noticeTimeEnd: " + noticeTimeEnd_str, LiveOpsLogger.LOG_D, true);

										// Dates are parsed with the same pattern as nowKSTCal, so
										// both sides are read in the same zone and compare
										// directly.
										try {
											if (noticePeriodStart_str != null && !noticePeriodStart_str.isEmpty()) //check start date
											{
												noticePeriodStart_cal.setTime(DB_DATE_FORMAT.parse(LiveOpsUtils.Convert2DBFormat(noticePeriodStart_str)));
												// The comparison is strict: a now exactly equal to
												// the start does not match.
												noticePeriodStart_isMatch = nowKSTCal.after(noticePeriodStart_cal);
												LiveOpsLogger.logging(dialogOpenner, "LiveOps", "noticePeriodStart_isMatch: " + String.valueOf(noticePeriodStart_isMatch), LiveOpsLogger.LOG_I, true);
											}

											if (noticePeriodEnd_str != null && !noticePeriodEnd_str.isEmpty()) //check end date
											{
												noticePeriodEnd_cal.setTime(DB_DATE_FORMAT.parse(LiveOpsUtils.Convert2DBFormat(noticePeriodEnd_str)));
												// Also strict: at the exact end moment the campaign
												// no longer matches.
												noticePeriodEnd_isMatch = nowKSTCal.before(noticePeriodEnd_cal);
												LiveOpsLogger.logging(dialogOpenner, "LiveOps", "noticePeriodEnd_isMatch: " + noticePeriodEnd_isMatch, LiveOpsLogger.LOG_I, true);
											}

											if (noticeTimeStart_str != null && !noticeTimeStart_str.isEmpty()) //check start Time_now vs. N_T_S
											{
												// Clock times only; with start "09:00:00", end
												// "18:00:00" and now "12:30:00", both checks pass.
												noticeTimeStart_cal.setTime(LIVEOPS_TIME_FORMAT.parse(noticeTimeStart_str));
												noticeTimeStart_isMatch = timeNowCal.after(noticeTimeStart_cal);
												LiveOpsLogger.logging(dialogOpenner, "LiveOps", "noticeTimeStart_isMatch: " + noticeTimeStart_isMatch, LiveOpsLogger.LOG_I, true);
											}

											if (noticeTimeEnd_str != null && !noticeTimeEnd_str.isEmpty()) //check end Time_now vs. N_T_E
											{
												noticeTimeEnd_cal.setTime(LIVEOPS_TIME_FORMAT.parse(noticeTimeEnd_str));
												noticeTimeEnd_isMatch = timeNowCal.before(noticeTimeEnd_cal);
												LiveOpsLogger.logging(dialogOpenner, "LiveOps", "noticeTimeEnd_isMatch: " + noticeTimeEnd_isMatch, LiveOpsLogger.LOG_I, true);
											}

										} catch (ParseException e) {
											e.printStackTrace();
											Log.e("LiveOps", "Notice Time Parser error:" + e.getMessage().toString());
											// A schedule that can't be read keeps the campaign hidden.
											noticePeriodStart_isMatch = false;
										}

										// combined time frame
										if (noticePeriodStart_isMatch
												&& noticePeriodEnd_isMatch
												&& noticeTimeStart_isMatch
												&& noticeTimeEnd_isMatch) {
											LiveOpsLogger.logging(context, "LiveOps", " This device matches schedule, isMatchTimeSchedule = true", LiveOpsLogger.LOG_I, true);

											// Caps are checked only when history exists, so a
											// campaign that was never shown passes them all.
											if(popupHistory != null){
												//notice max time check
												int noticeMax = -1;

												// noticeMax is a lifetime cap per campaign and
												// space; with noticeMax 3 and a stored count of 3,
												// the campaign is skipped.
												if (!cpObj.isNull(PopUpHandler.NOTICE_MAX_KEY)) {
													noticeMax = cpObj.getInt(PopUpHandler.NOTICE_MAX_KEY);
													LiveOpsLogger.logging(dialogOpenner, "LiveOps",
															String.format("NoticeMax = %s,  notice count per campaign = %s",
																	noticeMax, popupHistory.getNotice_count()),
															LiveOpsLogger.LOG_D, true);

													if (popupHistory.getNotice_count() >= noticeMax) {
														LiveOpsLogger.logging(dialogOpenner, "LiveOps",
																"This device reached NOTICE_MAX TIME", LiveOpsLogger.LOG_I, true);
														continue;
													}
												}

												//notice limit max check
												int notice_limit_time = -1;
												int notice_limit_max = -1;
												String notice_history_str = "";
												JSONArray dateHistory;
												JSONObject notice_history;

												// noticeLimitTime picks the window: 0 counts
												// showings on the same local day, 1 counts showings
												// in the same local hour of that day.
												if (!cpObj.isNull(PopUpHandler.NOTICE_LIMIT_TIME_KEY)) {
													notice_limit_time = cpObj.getInt(PopUpHandler.NOTICE_LIMIT_TIME_KEY);
													if (!cpObj.isNull(PopUpHandler.NOTICE_LIMIT_MAX_KEY)) {
														notice_limit_max = cpObj.getInt(PopUpHandler.NOTICE_LIMIT_MAX_KEY);
													}

													notice_history_str = popupHistory.get_notice_history();

													// The last shown time decides whether the stored
													// history still counts; if the last showing was on
													// an earlier day, the history is not read and the
													// campaign passes this cap.
													lastShownTime_Cal.setTime(LiveOpsUtils.StringDateToDate(lastShownTime_str));
													boolean sameDate = (mCurrentLocalDateTime.get(Calendar.YEAR) == lastShownTime_Cal.get(Calendar.YEAR)) && ((mCurrentLocalDateTime.get(Calendar.DAY_OF_YEAR) == lastShownTime_Cal.get(Calendar.DAY_OF_YEAR)));

													if (sameDate && notice_history_str != null && !notice_history_str.isEmpty()) {
														// Same date
														notice_history = new JSONObject(notice_history_str);

														// Day window: the number of entries in the date
														// history is the count for today; with a cap of 2
														// and two entries, the campaign is skipped.
														if (notice_limit_time == 0) { //limitMax against date
															if (!notice_history.isNull("popup_shown_date_history")) {
																dateHistory = notice_history.getJSONArray("popup_shown_date_history");

																LiveOpsLogger.logging(dialogOpenner, "LiveOps",
																		String.format("NoticeLimitMax = %s,  notice count per day = %s",
																				notice_limit_max, dateHistory.length()),
																		LiveOpsLogger.LOG_D, true);

																if (dateHistory.length() >= notice_limit_max) {
																	LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: " + _spaceKey + ". Campaign: " + (j+1) +" : isNoticeLimitMaxOk = false >> Reach max quota per day", LiveOpsLogger.LOG_I, true);
																	continue;
																}
															} else {
																LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: " + _spaceKey + ". Campaign: " + (j+1) +" : isNoticeLimitMaxOk = true >> Less than max quota today", LiveOpsLogger.LOG_I, true);
															}

														} else if (notice_limit_time == 1) { //limitMax against hour
															// Only the hour is compared here, but the same-date
															// test above already holds, so this means the same
															// hour of the same day; in a new hour the campaign
															// passes.
															boolean sameHour = (mCurrentLocalDateTime.get(Calendar.HOUR_OF_DAY) == lastShownTime_Cal.get(Calendar.HOUR_OF_DAY));

															if (sameHour) {
																if (!notice_history.isNull("popup_shown_hour_history")) {
																	JSONArray hourHistoryArray = notice_history.getJSONArray("popup_shown_hour_history");

																	LiveOpsLogger.logging(dialogOpenner, "LiveOps",
																			String.format("NoticeLimitMax = %s,  notice count per hour = %s",
																					notice_limit_max, hourHistoryArray.length()),
																			LiveOpsLogger.LOG_D, true);

																	if (hourHistoryArray.length() >= notice_limit_max) {
																		LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: " + _spaceKey + ". Campaign: " + (j+1) +" : isNoticeLimitMaxOk = false >> Reached max quota this hour", LiveOpsLogger.LOG_D, true);
																		continue;
																	}

																} else {
																	LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: " + _spaceKey + ". Campaign: " + (j+1) +" : isNoticeLimitMaxOk = true >> Less than max quota this hour", LiveOpsLogger.LOG_D, true);
																}
															}
														}
													}
												}

												//noticeSessionMax Check
												int noticeSessionMax = -1;

												// A session counts as unchanged only when both the
												// stored session index and the start time equal the
												// current PushServiceImpl values.
												if (!cpObj.isNull(PopUpHandler.NOTICE_SESSION_MAX_KEY)) {
													noticeSessionMax = cpObj.getInt(PopUpHandler.NOTICE_SESSION_MAX_KEY);

													int previous_sessionIndex = popupHistory.getPrevious_sessionIndex();
													long previous_start_session_time = popupHistory.getPrevious_start_session_time();

													if (previous_sessionIndex == PushServiceImpl.sessionIndex && previous_start_session_time == PushServiceImpl.startSessionTime) { //session is not refreshed
														LiveOpsLogger.logging(dialogOpenner, "LiveOps",
																String.format("noticeSessionMax = %s,  notice count in this session = %s",
																		noticeSessionMax, popupHistory.get_notice_session_count()),
																LiveOpsLogger.LOG_D, true);

														if (popupHistory.get_notice_session_count() >= noticeSessionMax) {
															LiveOpsLogger.logging(dialogOpenner, "LiveOps", "This device reached noticeSessionMax in this session", LiveOpsLogger.LOG_I, true);
															continue;
														}

													} else { //session is refreshed
														// In a new session the stored per-session count is
														// cleared and this campaign passes the session cap.
														PopupHistoryDAO.getDAO(context).clearPopupImpressionPerSession(_spaceKey, campaignId);
													}
												}
											}

											// Check notice day
											boolean isNoticeDayMatch = false;

											// An absent noticeDay means every weekday is allowed.
											if (!cpObj.isNull(PopUpHandler.NOTICE_DAY_KEY)) {
												JSONArray noticeDay = cpObj.getJSONArray(PopUpHandler.NOTICE_DAY_KEY);
												int size = noticeDay.length();
												int dateToday = mCurrentKSTDateTime.get(Calendar.DAY_OF_WEEK); //KST time
												// Calendar numbers Sunday 1 through Saturday 7, and
												// the server list uses 0 through 6; a Wednesday
												// gives 4, which becomes 3.
												dateToday = dateToday - 1; //mapping from Calendar index to server index type

												LiveOpsLogger.logging(dialogOpenner, "LiveOps", "Today date index:" + dateToday + "NoticeList: " + noticeDay.toString(), LiveOpsLogger.LOG_D, true);

												for(int indx = 0; indx < size; indx++) {
													if(dateToday == noticeDay.getInt(indx)){
														LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: " + _spaceKey + ". Campaign: " + (j+1) +" : isPass_NoticeDay = true >> Pass", LiveOpsLogger.LOG_I, true);
														isNoticeDayMatch = true;
														break;
													}
												}

												if(!isNoticeDayMatch){
													LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: " + _spaceKey + ". Campaign: " + (j+1) +" : isPass_NoticeDay = false >> Fail", LiveOpsLogger.LOG_I, true);
													continue;
												}
											}

											// Where Condition
											String whereStr = "";
											// An absent where key or the literal "{}" becomes an
											// empty string, which isUserMatch treats as matching
											// every user.
											if (!cpObj.isNull(PopUpHandler.WHERE_KEY)){
												whereStr = cpObj.getString(PopUpHandler.WHERE_KEY);
												if(whereStr.equals("{}")){
													whereStr = "";
												}
											}

											// Fails for every campaign when no LiveOpsUser exists,
											// even one with no where condition.
											boolean isWhereConditionOk = isUserMatch(dialogOpenner, whereStr);
											LiveOpsLogger.logging(dialogOpenner, "LiveOps", "WhereString = " + whereStr + ".isWhereConditionOk = " + String.valueOf(isWhereConditionOk), LiveOpsLogger.LOG_I, true);

											// Fields are copied only for campaigns that pass, so a
											// rejected campaign is never added.
											if(isWhereConditionOk){
												// Setting object member variables
												if(!cpObj.isNull(PopUpHandler.CAMPAIGN_ID_KEY)){
													cp.setCampaignId(cpObj.getString(PopUpHandler.CAMPAIGN_ID_KEY));
												}
												if(!cpObj.isNull(PopUpHandler.POPUP_SPACE_ID)){
													cp.setPopupSpaceId(cpObj.getString(PopUpHandler.POPUP_SPACE_ID));
												}
												if(!cpObj.isNull(PopUpHandler.NAME_KEY)){
													cp.setCampaignName(cpObj.getString(PopUpHandler.NAME_KEY));
												}
												if(!cpObj.isNull(PopUpHandler.ORDER_KEY)){
													cp.setOrder(cpObj.getInt(PopUpHandler.ORDER_KEY));
												}
												if(!cpObj.isNull(PopUpHandler.NOTICE_VIEW_TYPE)){
													cp.setNoticeViewType(cpObj.getInt(PopUpHandler.NOTICE_VIEW_TYPE));
												}
												if(!cpObj.isNull(PopUpHandler.IMAGE_URL_KEY)){
													cp.setImg(cpObj.getString(PopUpHandler.IMAGE_URL_KEY));
												}
												if(!cpObj.isNull(PopUpHandler.WEB_URL_KEY)){
													cp.setWebPageUrl(cpObj.getString(PopUpHandler.WEB_URL_KEY));
												}
												if(!cpObj.isNull(PopUpHandler.NOTICE_LINK_TYPE_KEY)){
													cp.setNoticeLinkType(cpObj.getInt(PopUpHandler.NOTICE_LINK_TYPE_KEY));
												}
												if(!cpObj.isNull(PopUpHandler.BUTTON_TEXT_KEY)){
													cp.setButtonText(cpObj.getString(PopUpHandler.BUTTON_TEXT_KEY));
												}
												if(!cpObj.isNull(PopUpHandler.LINK_URL_KEY)){
													cp.setLinkUrl(cpObj.getString(PopUpHandler.LINK_URL_KEY));
												}
												if(!cpObj.isNull(PopUpHandler.DEEPLINK_TYPE_KEY)){
													cp.setDeepLink(cpObj.getString(PopUpHandler.DEEPLINK_TYPE_KEY));
												}
												if(!cpObj.isNull(PopUpHandler.DEEPLINK_URL_KEY)){
													cp.setDeepLinkUrl(cpObj.getString(PopUpHandler.DEEPLINK_URL_KEY));
												}
												if(!cpObj.isNull(PopUpHandler.STOP_TODAY_OPTION_KEY)){
													cp.setStopTodayOption(cpObj.getBoolean(PopUpHandler.STOP_TODAY_OPTION_KEY));
												}
												if (!cpObj.isNull(PopUpHandler.CK_KEY)) {
													cp.setCk(cpObj.getString(PopUpHandler.CK_KEY));
												}
												if (!cpObj.isNull(PopUpHandler.SUB_CK_KEY)) {
													cp.setSub_ck(cpObj.getString(PopUpHandler.SUB_CK_KEY));
												}

												_campaigns.add(cp);
											}

										}else{
											LiveOpsLogger.logging(context, "LiveOps", "Not match schedule, isMatchTimeSchedule = false", LiveOpsLogger.LOG_I, true);
										}
									} //end Test Device Else
								} //end of campaign loop
							}else{
								_campaigns = null;
							}

							// The space is returned as soon as the first matching entry is
							// processed; later entries are not read.
							LiveOpsPopupSpace space = new LiveOpsPopupSpace(_spaceKey, _placementType, _campaigns);
							if(_campaigns == null){
								LiveOpsLogger.logging(dialogOpenner, "LiveOps", "Null campaign >> No campaign matches condition or found",  LiveOpsLogger.LOG_I, false);
								return space;
							}else{
								LiveOpsLogger.logging(dialogOpenner, "LiveOps", "spaceKey: " + _spaceKey + " . Campagin size: " + _campaigns.size(),  LiveOpsLogger.LOG_I, false);
								return space;
							}
						}
					}
				}
			}

		}catch(JSONException  e){
			e.printStackTrace();
			Log.e("LiveOps", "JSON Parser Error: " + e.getMessage().toString());
		}
		return null;
	}

	// Checks a single where condition against the LiveOps user
	private static boolean singleJSONObjectCheck(Context context, String key, Object value){
		// An object value maps operators to operands, and every operator must hold; the first
		// failing one returns false and an unknown operator also returns false.
		if(value instanceof JSONObject)
		{
			try {
				JSONObject operationObj = (JSONObject) value;
				Iterator<?> operation_keys = operationObj.keys();
				boolean isMatch = true;

				while(operation_keys.hasNext()){

					String operation_key = (String) operation_keys.next();
					Object compareValue = operationObj.get(operation_key);

					// An operand of "0" writes 0 into the shared LiveOpsUser for a missing key, so
					// this and later checks see 0 rather than a missing value; for example,
					// {"level":{"$lte":0}} on a user without level first sets level to 0.
					if (compareValue != null && compareValue.toString().equals("0")) {
						//meaning when user value is 0, user value should have the 0 value to check in $ne
						if (LiveOpsUser.getLiveOpsUser().isNull(key)) {
							LiveOpsUser.getLiveOpsUser().put(key, 0);
						}
					}

					// "$ne" tries a date comparison first; a missing user value skips this
					// operator without changing isMatch.
					if(operation_key.equals("$ne")){
						try {
							Calendar calendar = Calendar.getInstance();
							Calendar userCalendar = Calendar.getInstance();
							if (LiveOpsUser.getLiveOpsUser().isNull(key)) {
								LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("NOT EQUAL OP >> Type Date: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", key, value.toString()), LiveOpsLogger.LOG_D, true);
								continue;
							}

							// Slashes in the operand are turned into dashes so a value written as
							// "yyyy/MM/dd HH:mm:ss" also parses.
							calendar.setTime(DB_DATE_FORMAT.parse(operationObj.getString("$ne").replaceAll("\\/", "\\-")));
							userCalendar.setTime(DB_DATE_FORMAT.parse(LiveOpsUtils.Convert2DBFormat(LiveOpsUser.getLiveOpsUser().getString(key))));

							isMatch = !userCalendar.equals(calendar);
							LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("NOT EQUAL OP >> Type Date: key = %s; value=%s >> isMatch =%s >> UserValue: %s", key, value.toString(), String.valueOf(isMatch), LiveOpsUser.getLiveOpsUser().getString(key)), LiveOpsLogger.LOG_D, true);

							if(!isMatch){
								return false;
							}
						} catch (ParseException e) {
							Object rhs = operationObj.get("$ne");
							Object uservalue = LiveOpsUser.getLiveOpsUser().get(key);
							isMatch = LiveOpsConditionChecker.isMatch(context, "not_equal", uservalue, rhs);
							LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("NOT EQUAL OP >> Type Object: key = %s; value=%s >> isMatch =%s", key, value.toString(), String.valueOf(isMatch)), LiveOpsLogger.LOG_D, true);

							if(!isMatch){
								return false;
							}
						}

					} else if(operation_key.equals("$gte")){
						try {
							Calendar calendar = Calendar.getInstance();
							Calendar userCalendar = Calendar.getInstance();
							// Here the operand is parsed before any null check; a missing user key
							// then makes getString throw a JSONException, which the outer handler
							// turns into false.
							calendar.setTime(DB_DATE_FORMAT.parse(operationObj.getString("$gte").replaceAll("\\/", "\\-")));
							userCalendar.setTime(DB_DATE_FORMAT.parse(LiveOpsUtils.Convert2DBFormat(LiveOpsUser.getLiveOpsUser().getString(key))));

							// Inclusive date bound: an equal date matches.
							isMatch = userCalendar.after(calendar) || userCalendar.equals(calendar);
							LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("GTE OP >>Type Date: key = %s; value=%s >> isMatch =%s",key, value.toString(), String.valueOf(isMatch)), LiveOpsLogger.LOG_D, true);

							if(!isMatch){
								return false;
							}
						} catch (ParseException e) {
							try{
								Object rhs = operationObj.get("$gte");

								// An operand of 0 passes when the user has no value for the key.
								if (rhs!=null && rhs.toString().equals("0")) {
									//meaning $gte = 0 >> when user exists
									if (LiveOpsUser.getLiveOpsUser().isNull(key)) {
										isMatch = true;
										continue;
									}
								}

								// In the generic "$gte" path a missing user value fails the term,
								// as in "$lte". Errors in this path are only logged and do not
								// fail the term.
								if (LiveOpsUser.getLiveOpsUser().isNull(key)) {
									return false;
								} else {
									Object uservalue = LiveOpsUser.getLiveOpsUser().get(key);
									isMatch = LiveOpsConditionChecker.isMatch(context, "greater_or_equal", uservalue, rhs);
									LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("GTE OP >>Type Generic: key = %s; value=%s >> isMatch =%s",key, value.toString(), String.valueOf(isMatch)), LiveOpsLogger.LOG_D, true);
									if(!isMatch){
										return false;
									}
								}
							}
							catch(Exception ex){
								Log.e("LiveOps", "Check $gte operation error: " + ex.getMessage());
							}

						}
					} else if(operation_key.equals("$lte")){
						try {
							Calendar calendar = Calendar.getInstance();
							Calendar userCalendar = Calendar.getInstance();

							// The missing-value case is handled before parsing: an operand of 0
							// passes, and any other operand fails.
							if (LiveOpsUser.getLiveOpsUser().isNull(key)) {
								//If userValue is null
								Object rhs = operationObj.get("$lte");

								if (rhs != null && rhs.toString().equals("0")) {
									//meaning $lte = 0 >> when user exists
									if (LiveOpsUser.getLiveOpsUser().isNull(key)) {
										isMatch = true;
										continue;
									}
								}

								LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("LTE OP >> Type Date: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", key, value.toString()), LiveOpsLogger.LOG_D, true);
								return false;
							}

							//if userValue is not null
							calendar.setTime(DB_DATE_FORMAT.parse(operationObj.getString("$lte").replaceAll("\\/", "\\-")));
							userCalendar.setTime(DB_DATE_FORMAT.parse(LiveOpsUtils.Convert2DBFormat(LiveOpsUser.getLiveOpsUser().getString(key))));

							// Inclusive date bound: a user date equal to the operand matches.
							isMatch = userCalendar.before(calendar) || userCalendar.equals(calendar);
							LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("LTE OP >>Type Date: key = %s; value=%s >> isMatch =%s",key, value.toString(), String.valueOf(isMatch)), LiveOpsLogger.LOG_D, true);
							if(!isMatch){
								return false;
							}
						} catch (ParseException e) {
							Object rhs = operationObj.get("$lte");
							Object uservalue = LiveOpsUser.getLiveOpsUser().get(key);
							isMatch = LiveOpsConditionChecker.isMatch(context, "less_or_equal", uservalue, rhs);
							LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("LTE OP >>Type Generic: key = %s; value=%s >> isMatch =%s",key, value.toString(), String.valueOf(isMatch)), LiveOpsLogger.LOG_D, true);
							if(!isMatch){
								return false;
							}
						}
					}  else if(operation_key.equals("$gt")){
						try {
							Calendar calendar = Calendar.getInstance();
							Calendar userCalendar = Calendar.getInstance();
							// "$gt" and "$lt" are strict: an equal date does not match.
							calendar.setTime(DB_DATE_FORMAT.parse(operationObj.getString("$gt").replaceAll("\\/", "\\-")));

							if (LiveOpsUser.getLiveOpsUser().isNull(key)) {
								//If userValue is null
								LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("GT OP >> Type Date: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", key, value.toString()), LiveOpsLogger.LOG_D, true);
								return false;
							}

							//if userValue is not null
							userCalendar.setTime(DB_DATE_FORMAT.parse(LiveOpsUtils.Convert2DBFormat(LiveOpsUser.getLiveOpsUser().getString(key))));
							isMatch = userCalendar.after(calendar);
							LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("GT OP >>Type Date: key = %s; value=%s >> isMatch =%s", key, value.toString(), String.valueOf(isMatch)), LiveOpsLogger.LOG_D, true);

							if(!isMatch){
								return false;
							}
						} catch (ParseException e) {
							Object rhs = operationObj.get("$gt");
							Object uservalue = LiveOpsUser.getLiveOpsUser().get(key);
							isMatch = LiveOpsConditionChecker.isMatch(context, "greater", uservalue, rhs);
							LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("GT OP >>Type Object: key = %s; value=%s >> isMatch =%s >> UserValue: %s >> RHS: %s", key, value.toString(), String.valueOf(isMatch), String.valueOf(uservalue), String.valueOf(rhs)), LiveOpsLogger.LOG_D, true);
							if(!isMatch){
								return false;
							}
						}
					} else if(operation_key.equals("$lt")){
						try {
							Calendar calendar = Calendar.getInstance();
							Calendar userCalendar = Calendar.getInstance();
							calendar.setTime(DB_DATE_FORMAT.parse(operationObj.getString("$lt").replaceAll("\\/", "\\-")));
							if (LiveOpsUser.getLiveOpsUser().isNull(key)) {
								//If userValue is null
								LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("LT OP >> Type Date: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", key, value.toString()), LiveOpsLogger.LOG_D, true);
								return false;
							}
							userCalendar.setTime(DB_DATE_FORMAT.parse(LiveOpsUtils.Convert2DBFormat(LiveOpsUser.getLiveOpsUser().getString(key))));
							// Strict bound: a user date equal to the operand fails.
							isMatch = userCalendar.before(calendar);
							LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("LT OP >>Type Date: key = %s; value=%s >> isMatch =%s", key, value.toString(), String.valueOf(isMatch)),LiveOpsLogger.LOG_D, true);
							if(!isMatch){
								return false;
							}
						} catch (ParseException e) {
							Object rhs = operationObj.get("$lt");
							Object uservalue = LiveOpsUser.getLiveOpsUser().get(key);
							isMatch = LiveOpsConditionChecker.isMatch(context, "less", uservalue, rhs);
							LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("LT OP >>Type Generic: key = %s; value=%s >> isMatch =%s", key, value.toString(), String.valueOf(isMatch)), LiveOpsLogger.LOG_D, true);

							if(!isMatch){
								return false;
							}
						}
					} else if(operation_key.equals("$regex")){
						//When the String is obtained from Server
						String regex_pattern = operationObj.getString("$regex");

						if (LiveOpsUser.getLiveOpsUser().isNull(key)) {
							//If userValue is null
							LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("REGEX OP >> Type Date: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", key, value.toString()), LiveOpsLogger.LOG_D, true);
							return false;
						}

						//if userValue is not null
						Object userValue = LiveOpsUser.getLiveOpsUser().get(key);

						if(!(userValue instanceof String)){ //If source data is not String, return False
							LiveOpsLogger.logging(dialogOpenner, "LiveOps", "REGEX OP: >> Not String type", LiveOpsLogger.LOG_D, true);
							return false;
						}

						isMatch = false;
						String source_val = (String) userValue;
						// find() matches anywhere in the text, so the pattern "VIP" matches
						// "gold_VIP_1"; an invalid pattern throws and the outer handler returns
						// false.
						Pattern r = Pattern.compile(regex_pattern);
						Matcher m = r.matcher(source_val);

						if (m.find( )) {
							isMatch = true;
						}

						LiveOpsLogger.logging(dialogOpenner, "LiveOps", "Regex: Source_value and regex: " + source_val + " >> " + regex_pattern, LiveOpsLogger.LOG_D, true);
						LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("REGEX OP >>Type String: key = %s; value=%s >> isMatch =%s", key, value.toString(), String.valueOf(isMatch)), LiveOpsLogger.LOG_D, true);

						if(!isMatch){
							return false;
						}
					}
					else if(operation_key.equals("$exists")){
						// Compares whether the user has the key with the operand;
						// {"$exists":false} passes only when the key is absent.
						boolean isExist_rhs = operationObj.getBoolean("$exists");
						boolean userHasKey = LiveOpsUser.getLiveOpsUser().has(key);
						isMatch = isExist_rhs == userHasKey;
						LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EXIST OP >>Type All: key = %s; value=%s >> isMatch =%s", key, value.toString(), String.valueOf(isMatch)), LiveOpsLogger.LOG_D, true);

						if(!isMatch){
							return false;
						}
					}

					else {
						Log.e("LiveOps", "Where Condition >> JSONObject >> operation type not check: " + operation_key);
						return false;

					}
				}

				// Reached only when no operator returned false; an empty operator object returns
				// true.
				return isMatch;

			} catch (Exception e) {
				Log.e("LiveOps", "Where Condition >> JSONOjbject >> Parser Error:" + e.getMessage().toString());
				return false;
			}
		}

		else if(value instanceof String){
			if (value!=null && value.equals("0") ) {
				//meaning when user value is 0
				if (LiveOpsUser.getLiveOpsUser().isNull(key)) {
					LiveOpsUser.getLiveOpsUser().put(key, 0);
				}
			}

			try {
				Calendar calendar = Calendar.getInstance();
				Calendar userCalendar = Calendar.getInstance();
				// If the operand is not a date, the ParseException jumps straight to the text
				// comparison.
				calendar.setTime(DB_DATE_FORMAT.parse((String) value));
				
				if (LiveOpsUser.getLiveOpsUser().isNull(key)) {
					LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >> Type Date: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", key, value), LiveOpsLogger.LOG_D, true);
					return false;
				}

				try {
					// A user value that is not a date also throws ParseException here, which skips
					// the inner handler and reaches the text comparison below.
					userCalendar.setTime(DB_DATE_FORMAT.parse(LiveOpsUtils.Convert2DBFormat(LiveOpsUser.getLiveOpsUser().getString(key))));

					boolean isMatch = userCalendar.equals(calendar);
					LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >>Type Date: key = %s; value=%s >> isMatch =%s", key, value, String.valueOf(isMatch)), LiveOpsLogger.LOG_D, true);

					if(isMatch){
						return isMatch;
					}else{
						return false;
					}

				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			} catch (ParseException e) {
				try {

					String rhs = (String)value;
					// getString throws when the key is missing, and the handler below turns that
					// into false.
					String uservalue = LiveOpsUser.getLiveOpsUser().getString(key);

					boolean isMatch = uservalue.equals(rhs);
					LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >>Type String: key = %s; value=%s >> isMatch =%s", key, value, String.valueOf(isMatch)), LiveOpsLogger.LOG_D, true);

					if(isMatch){
						return isMatch;
					}else{
						return false;
					}

				} catch (Exception e1) {

					LiveOpsLogger.logging(dialogOpenner, "LiveOps", "Error when getting user data: " + e1.getMessage(), LiveOpsLogger.LOG_D, true);
					return false;

				}
			}
		}
		else if(value instanceof Boolean){
			try{

				// Boolean equality; a missing user value fails.
				boolean rhs = (Boolean)value;

				if (LiveOpsUser.getLiveOpsUser().isNull(key)) {
					LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >> Type Boolean: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", key, value.toString()), LiveOpsLogger.LOG_D, true);
					return false;
				}

				boolean uservalue = LiveOpsUser.getLiveOpsUser().getBoolean(key);

				boolean isMatch = uservalue == rhs;
				LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >>Type Boolean: key = %s; value=%s >> isMatch =%s", key, value, String.valueOf(isMatch)), LiveOpsLogger.LOG_D, true);

				if(isMatch){
					return isMatch;
				}else{
					return false;
				}

			} catch (Exception e) {

				LiveOpsLogger.logging(dialogOpenner, "LiveOps", "Error when getting user data: " + e.getMessage(), LiveOpsLogger.LOG_D, true);
				return false;
			}

		}
		else if(value instanceof Integer){
			try {
				// With an operand of 0 a missing user value is first set to 0 and then compared,
				// so {"coins":0} matches a user without coins.
				if (value!=null && value.toString().equals("0") ) {
					//meaning when user value is 0
					if (LiveOpsUser.getLiveOpsUser().isNull(key)) {
						LiveOpsUser.getLiveOpsUser().put(key, 0);
					}
				}

				// For any other integer a missing user value fails.
				int rhs = (Integer)value;

				if (LiveOpsUser.getLiveOpsUser().isNull(key)) {
					LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >> Type Integer: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", key, String.valueOf(value)), LiveOpsLogger.LOG_D, true);
					return false;
				}

				int uservalue = LiveOpsUser.getLiveOpsUser().getInt(key);

				boolean isMatch = uservalue == rhs;
				LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >>Type Integer: key = %s; value=%s >> isMatch =%s", key, value, String.valueOf(isMatch)), LiveOpsLogger.LOG_D, true);

				if(isMatch){
					return isMatch;
				}else{
					return false;
				}

			} catch (Exception e) {

				LiveOpsLogger.logging(dialogOpenner, "LiveOps", "Error when getting user data: " + e.getMessage(), LiveOpsLogger.LOG_D, true);
				return false;
			}

		}
		else if(value instanceof Long){
			try {
				if (value!=null && value.toString().equals("0") ) {
					//meaning when user value is 0
					if (LiveOpsUser.getLiveOpsUser().isNull(key)) {
						LiveOpsUser.getLiveOpsUser().put(key, 0);
					}
				}

				// Same rules as the integer case, using long values.
				long rhs = (Long)value;

				if (LiveOpsUser.getLiveOpsUser().isNull(key)) {
					LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >> Type Long: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", key, String.valueOf(value)), LiveOpsLogger.LOG_D, true);
					return false;
				}

				long uservalue = LiveOpsUser.getLiveOpsUser().getLong(key);

				boolean isMatch = uservalue == rhs;
				LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >>Type Long: key = %s; value=%s >> isMatch =%s", key, value, String.valueOf(isMatch)), LiveOpsLogger.LOG_D, true);

				if(isMatch){
					return isMatch;
				}else{
					return false;
				}

			} catch (Exception e) {

				LiveOpsLogger.logging(dialogOpenner, "LiveOps", "Error when getting user data: " + e.getMessage(), LiveOpsLogger.LOG_D, true);
				return false;
			}

		}
		else if(value instanceof Double){
			try {
				if (value!=null && value.toString().equals("0") ) {
					//meaning when user value is 0
					if (LiveOpsUser.getLiveOpsUser().isNull(key)) {
						LiveOpsUser.getLiveOpsUser().put(key, 0);
					}
				}

				// Same rules as the integer case, using double values compared with ==.
				double rhs = (Double)value;

				if (LiveOpsUser.getLiveOpsUser().isNull(key)) {
					LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >> Type Double: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", key, String.valueOf(value)), LiveOpsLogger.LOG_D, true);
					return false;
				}

				double uservalue = LiveOpsUser.getLiveOpsUser().getDouble(key);

				boolean isMatch = uservalue == rhs;
				LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >>Type Double: key = %s; value=%s >> isMatch =%s", key, value, String.valueOf(isMatch)), LiveOpsLogger.LOG_D, true);

				if(isMatch){
					return isMatch;
				}else{
					return false;
				}

			} catch (Exception e) {

				LiveOpsLogger.logging(dialogOpenner, "LiveOps", "Error when getting user data: " + e.getMessage(), LiveOpsLogger.LOG_D, true);
				return false;
			}

		}

		else{

			try {
				Log.e("LiveOps", "Uncheck where condition: Key = " + key + " value = " + value.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;

		}
	}

	/**
	 * Checks the where JSON against the current LiveOpsUser: every top-level key must pass, "$or"
	 * and "$and" take arrays of objects, and any other key is a single term for
	 * singleJSONObjectCheck. An empty string returns true and a missing user returns false.
	 */
	private static boolean isUserMatch(Context context, String where) {

		if (LiveOpsUser.getLiveOpsUser() == null) {
			Log.e("LiveOps", "LiveOpsUser is null. Make sure to call IgawCommon.setUserId()");
			return false;
		}

		// With no condition, every existing user matches.
		if(!where.isEmpty()){
			try {

				// Only the text from the first "{" to the last "}" is parsed, so a prefix or
				// suffix around the object is dropped. For example, "aaa {\"dept\":\"IT\"}" is
				// parsed as {"dept":"IT"}. A text without braces matches no user.
				JSONObject whereObj =
						new JSONObject(where.substring(where.indexOf("{"), where.lastIndexOf("}")+1)); // in case there is someting like "Property := {\"dept\" : \"IT\"}" or "aaa {\"dept\" : \"IT\"}"

				// Top-level keys are combined as AND; the first key that fails returns false.
				Iterator<?> where_keys = whereObj.keys();

				while(where_keys.hasNext()){
					String where_key = (String) where_keys.next();
					Object where_value = whereObj.get(where_key);

					LiveOpsLogger.logging(context, "LiveOps", String.format("Where Condition Check Start: key =%s; value=%s;", where_key, where_value.toString()), LiveOpsLogger.LOG_D, true);

					if(where_key.equals("$or"))
					{
						// "$or" passes if any key of any array element passes; for example
						// [{"a":1},{"b":2}] passes when a is 1 or b is 2.
						boolean isOrCheckOk = false;
						JSONArray orObj = whereObj.getJSONArray("$or");
						int length = orObj.length();

						// An empty "$or" array adds no restriction.
						if(length > 0){

							for(int i = 0; i < length; i++){
								Object temp = orObj.get(i);									

								if(temp instanceof JSONObject)
								{									
									JSONObject tempJSON = (JSONObject) temp;
									Iterator<String> tempJSON_keys = tempJSON.keys();

									while(tempJSON_keys.hasNext()){

										String tempJSON_key = tempJSON_keys.next();
										Object tempJSON_value = tempJSON.get(tempJSON_key);

										LiveOpsLogger.logging(context, "LiveOps", "Where >> $OR: Checking <key;value> :" + tempJSON.toString(), LiveOpsLogger.LOG_D, true);

										// The first passing key only breaks the inner key loop;
										// the remaining elements are still checked, and one that
										// is not an object still returns false.
										if(singleJSONObjectCheck(dialogOpenner, tempJSON_key, tempJSON_value)){

											isOrCheckOk = true;
											break;
										}
									}

								}else{

									Log.e("LiveOps", "Error >> OR condition type unknown:" + temp.toString());
									return false;
								}
							}

							if(!isOrCheckOk){
								//If False
								LiveOpsLogger.logging(context, "LiveOps","Where >> $OR: False. This device not match this user group.", LiveOpsLogger.LOG_I, true);
								return false;
							}

							LiveOpsLogger.logging(context, "LiveOps", "Where >> $OR: True. Pass!", LiveOpsLogger.LOG_I, true);
						}

					}
					else if(where_key.equals("$and"))
					{
						// "$and" needs every key of every element to pass; an empty array adds no
						// restriction.
						JSONArray andObj = whereObj.getJSONArray("$and");
						int length = andObj.length();											

						if(length > 0){											
							for(int i = 0; i < length; i++){
								Object temp = andObj.get(i);									

								if(temp instanceof JSONObject)
								{									
									JSONObject tempJSON = (JSONObject) temp;
									Iterator<String> tempJSON_keys = tempJSON.keys();

									while(tempJSON_keys.hasNext()){

										String tempJSON_key = tempJSON_keys.next();
										Object tempJSON_value = tempJSON.get(tempJSON_key);

										LiveOpsLogger.logging(context, "LiveOps", "Where >> $AND: Checking <key;value> :" + tempJSON.toString(), LiveOpsLogger.LOG_D, true);

										if(!singleJSONObjectCheck(dialogOpenner, tempJSON_key, tempJSON_value)){

											LiveOpsLogger.logging(context, "LiveOps", String.format("Where >> $AND: False >> Not match >> At key =%s; value=%s;",tempJSON_key, tempJSON_value.toString()), LiveOpsLogger.LOG_I, true);
											return false;

										}else{

											LiveOpsLogger.logging(context, "LiveOps",String.format( "Where >> $AND: True >>  At key =%s; value=%s; >> Next ", tempJSON_key, tempJSON_value.toString()), LiveOpsLogger.LOG_I, true);
										}
									}

								}else{

									Log.e("LiveOps",  "Error: AND condition type unknown:" + temp.toString());
									return false;
								}

							}
						}
					}
					else{
						// Neither "$or" nor "$and", so the key itself is the user property and its
						// value the condition.
						if(!singleJSONObjectCheck(dialogOpenner, where_key, where_value)){										
							LiveOpsLogger.logging(context, "LiveOps","Where >> GENERIC: False. This device not match", LiveOpsLogger.LOG_I, true);
							return false;									
						}

						LiveOpsLogger.logging(context, "LiveOps","Where >> GENERIC: True >> Next", LiveOpsLogger.LOG_I, true);
					}

				}// end of where key iteration

			} catch (JSONException | StringIndexOutOfBoundsException e) {
				e.printStackTrace();
				LiveOpsLogger.logging(dialogOpenner, "LiveOps", "Interate where_keys error:" + e.getMessage().toString(), LiveOpsLogger.LOG_E, true);
				return false;
			}
		}

		return true;
	}

	/*************************************************
	 *	Download image
	 */
	private static ImageDownloader imageDownloader;
	/**
	 * Created once, on the first call, with the context given then; later calls return the same
	 * instance and ignore their context.
	 */
	public static ImageDownloader getImageDownloader(final Context context) {
		if(imageDownloader == null) {
			imageDownloader = new ImageDownloader(context, "imagecache");
		}
		return imageDownloader;
	}

	/**
	 * Shows a full-screen dialog for the campaign only while the activity is in the foreground;
	 * otherwise all shared state is released. Any exception is logged and swallowed, and the
	 * previous dialog reference is then kept or replaced as far as the code got.
	 */
	public static void showPopup(Activity activity, int placementType, String spaceId, LiveOpsPopupCampaign currentPopupCp, LiveOpsDeepLinkEventListener cb) {
		try {
			if (LiveOpsUtils.isForeground(activity)) {
				if (null != popupDialog && popupDialog.isShowing()) {
					popupDialog.dismiss();
				}

				// The new dialog replaces the static reference, so closePopup and the Unity
				// helpers act on this one.
				popupDialog = new LiveOpsPopup(activity, placementType, spaceId, currentPopupCp, cb);

				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				// Starting from a copy keeps the window's other attributes and changes only width
				// and height.
				lp.copyFrom(popupDialog.getWindow().getAttributes());
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;

				// Foreground is checked again because creating the dialog takes time and the
				// activity may have gone to the background meanwhile.
				if (null != popupDialog && LiveOpsUtils.isForeground(activity)) {
					popupDialog.getWindow().setAttributes(lp);
					popupDialog.show();
				}else{
					Log.w("LiveOps", "IgwaLiveOps: Invalid state!");
					lp = null;
				}
			} else {
				Log.i("LiveOps", "Skipping showPopup API because caller Activity looses foreground");
				releaseMemoryLeak();
			}


		} catch (Exception e) {
			Log.w("LiveOps", "Error: " + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Does not dismiss the dialog; it drops the web view reference and lets the contents provider
	 * check the popup state.
	 */
	public static void closePopup(){
		if(popupDialog != null) {
			LiveDialogContentsCreator.popup_webview = null;

			// Let the contents provider check the current popup state
			if (popupDialog.contentsProvider != null) {
				popupDialog.contentsProvider.checkPopupState();
			}
		}
	}

	/**
	 * Hides the dialog but keeps the reference so restorePopupForUnity can show the same instance
	 * again.
	 */
	public static void backupPopupForUnity(){
		if(popupDialog != null) {
			if(popupDialog.isShowing()) {
				popupDialog.dismiss();
			}
		}
	}

	/**
	 * Shows the kept dialog again only while campaigns are still queued; when just one campaign
	 * was eligible the queue is empty after removal, so nothing is restored.
	 */
	public static void restorePopupForUnity(){
		if(popupDialog != null
				&& currentPopupCpList != null
				&& currentPopupCpList.size() > 0
				&& dialogOpenner != null) {

			if(popupDialog.isShowing()){
				Log.e("LiveOps", "LiveOps Unity >> Please call IgaworksUnityPluginAOS.LiveOps.pause() on OnApplicationPause()");
			}
			else{
				LiveOpsLogger.logging(dialogOpenner.getApplicationContext(), "LiveOps", "Unity >> restore popup", LiveOpsLogger.LOG_D, true);
				popupDialog.show();
			}

		}
	}

	// Whether this device is listed as a test device of the campaign being checked
	private static boolean isTestDevice = false;

	// LiveOps time format
	public final static SimpleDateFormat DB_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Time-only pattern; parsed values all fall on the same default date, so comparisons between
	 * them use clock time alone.
	 */
	public final static SimpleDateFormat LIVEOPS_TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

	// Device's KST time
	public final static String TIME_ZONE_GMT_PLUS_9 = "GMT+9";

	/**
	 * Matched exactly against the spaceKey argument in getSpaceInfo.
	 */
	public final static String POPUP_SPACE_KEY = "popupSpaceKey";

	public final static String PLACEMENT_TYPE_KEY = "placementType";

	public final static String CAMPAIGNS_KEY = "campaigns";

	/**
	 * Campaign id, also the key for popup history lookups and updates together with the space key.
	 */
	public final static String CAMPAIGN_ID_KEY = "_id";

	public final static String POPUP_SPACE_ID = "popupSpaceId";

	public final static String NAME_KEY = "name";

	public final static String ORDER_KEY = "order";

	/**
	 * Holds the where condition as JSON text, evaluated by isUserMatch.
	 */
	public final static String WHERE_KEY = "where";

	/**
	 * Period bounds, converted by Convert2DBFormat before parsing with DB_DATE_FORMAT.
	 */
	public final static String NOTICE_PERIOD_START_KEY = "noticePeriodStart";

	public final static String NOTICE_PERIOD_END_KEY = "noticePeriodEnd";

	/**
	 * Daily time bounds in "HH:mm:ss", parsed with LIVEOPS_TIME_FORMAT.
	 */
	public final static String NOTICE_TIME_START_KEY = "noticeTimeStart";

	public final static String NOTICE_TIME_END_KEY = "noticeTimeEnd";

	/**
	 * Lifetime impression cap per campaign and space.
	 */
	public final static String NOTICE_MAX_KEY = "noticeMax";

	/**
	 * 0 caps showings per local day and 1 caps them per local hour; the cap itself comes from
	 * noticeLimitMax.
	 */
	public final static String NOTICE_LIMIT_TIME_KEY = "noticeLimitTime";

	public final static String NOTICE_LIMIT_MAX_KEY = "noticeLimitMax";

	/**
	 * Impression cap within one push-service session.
	 */
	public final static String NOTICE_SESSION_MAX_KEY = "noticeSessionMax";

	public final static String NOTICE_VIEW_TYPE = "noticeViewType";

	public final static String IMAGE_URL_KEY = "img";

	public final static String WEB_URL_KEY = "webPageUrl";

	public final static String NOTICE_LINK_TYPE_KEY = "noticeLinkType";

	public final static String BUTTON_TEXT_KEY = "buttonText";

	public final static String LINK_URL_KEY = "linkUrl";

	public final static String DEEPLINK_TYPE_KEY = "deepLink";

	public final static String DEEPLINK_URL_KEY = "deepLinkUrl";

	public final static String STOP_TODAY_OPTION_KEY = "stopTodayOption";

	public final static String CK_KEY = "ck";

	public final static String SUB_CK_KEY = "sub_ck";

	/**
	 * Array of allowed weekdays, 0 for Sunday through 6 for Saturday, checked in KST.
	 */
	public final static String NOTICE_DAY_KEY = "noticeDay";

	/**
	 * Stores the server's popup spaces and revision only when code is 0, popupSpaces is present
	 * and the revision is positive and differs from the stored one. It returns false for null
	 * input, a missing popupSpaces, a non-zero code or a parse error, and true otherwise, even
	 * when nothing was written; with a stored revision of 5, an incoming 5 or 0 writes nothing and
	 * returns true.
	 */
	public static boolean storePopUpSpaces2SP(Context context, String json){
		boolean isSuccess = true;

		try {
			if(json == null){
				return false;
			}

			JSONObject root = new JSONObject(json);
			// Both fields are required; a missing one throws, and the handler below returns false.
			int resultCode = root.getInt("code"); // result code
			int revision = root.getInt("revision"); // new revision for local storage

			if (!root.has("popupSpaces")) {
				return false;
			}

			// Kept as text; getSpaceInfo later parses it as a JSONArray of space entries.
			String popUpSpaces = root.getString("popupSpaces"); // new campaign list compiled for local storage

			if(resultCode != 0){
				return false;
			}

			int local_revision = LiveOpsCommonDAO.getInstance().getPopupInfoRevision(context); // local revision version

			//overwrite
			if(revision != local_revision && revision > 0){
				LiveOpsCommonDAO.getInstance().setPopUpSpaces(context, popUpSpaces); //set all popup spaces
				LiveOpsCommonDAO.getInstance().setPopupInfoRevision(context, revision); // set revision new revision
			}

		} catch (Exception e) { // parsing error
			e.printStackTrace();
			Log.e("LiveOps", "storePopUpSpaces2SP >> JSONObject Parser Error: " + e.getMessage().toString());
			isSuccess = false;
		}

		return isSuccess;
	}
}
