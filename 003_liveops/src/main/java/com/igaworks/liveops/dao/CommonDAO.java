/*
 * Stores LiveOps settings and session-tracking values in one private SharedPreferences file,
 * reached through a lazily created singleton. Each getter reads one key and falls back to a fixed
 * default. Most setters hand the value to a new thread, which writes it through one shared Editor
 * and commits, so the call returns before the value is saved. The session setters and
 * setSessionTrackingInfo instead write and commit on the calling thread. The preferences object
 * and the editor are cached on first use, from whatever Context is passed at that time.
 */
package com.igaworks.liveops.dao;

import android.content.Context;
import android.content.SharedPreferences;

public class CommonDAO {

	/**
	 * Created by the first getInstance call and then reused, so all callers share the same cached
	 * preferences and editor.
	 */
	private static CommonDAO singleton;

	/**
	 * Name of the preferences file, opened with MODE_PRIVATE so only this app can read it.
	 */
	public final static String LIVEOPS_COMMON_SP = "Igaworks_Liveops_Common_SharePrefs";
	private SharedPreferences commonLiveOpsSP;
	/**
	 * One Editor is shared by every setter, so pending puts from any setter are saved together by
	 * whichever commit runs next.
	 */
	private SharedPreferences.Editor commonLiveOpsEditor;
	
	public final static String LIVEOPS_USER_ID = "User_ID";
	public final static String LIVEOPS_POPUP_INFO_KEY = "PopupSpaces";
	public final static String LIVEOPS_USER_INFO_KEY = "LiveOpsUser";
	public final static String LIVEOPS_POPUP_INFO_REVISION_KEY = "PopupInfoRevision";
	public final static String LIVEOPS_NOTIFICATION_ICON_NAME_KEY = "noti_ic_name";
	public final static String LIVEOPS_ENABLE_GCM_PUSH_KEY = "is_enable_gcm_push";
	
	public final static String LIVEOPS_REGISTRATION_ID_KEY = "GCM_RegistrationId";
	public final static String LIVEOPS_APP_VERSION_KEY = "App_Version";
	
	public final static String LIVEOPS_IS_REGESTRATIONID_ON_SERVER_KEY = "IsRegisteredOnLiveOps";
    public final static String LIVEOPS_IS_REGESTRATIONID_ON_SERVER_EXPIRE_KEY = "IsRegisteredOnLiveOpsExpire";
    
    public final static String LIVEOPS_USE_CUSTOM_NOTIFICATION = "customNotification";
    
    public final static String LIVEOPS_BACKGROUND_TIME = "endTimer";
    public final static String LIVEOPS_SESSION_INDEX = "sessionIndex";
    public final static String LIVEOPS_START_SESSION_TIME = "Start_session_time";
    
    // 1 week
    public final static long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7L;
    
	/**
	 * Private, so the only instance is the one getInstance hands out.
	 */
	private CommonDAO() {
	}

	public static CommonDAO getInstance() {
		if (singleton == null) {
			singleton = new CommonDAO();
		}
		return singleton;
	}

	/**
	 * The first Context passed decides which preferences object is cached. Later Context arguments
	 * are ignored once it is set.
	 */
	private SharedPreferences getSharedPreferences(Context context) {
		if (commonLiveOpsSP == null) {
			commonLiveOpsSP = context.getSharedPreferences(
					LIVEOPS_COMMON_SP, Context.MODE_PRIVATE);
		}
		return commonLiveOpsSP;
	}
	
	/**
	 * Synchronized so that setter threads running at once still create only one editor and share
	 * it.
	 */
	private synchronized SharedPreferences.Editor getEditor(Context context) {
		if (commonLiveOpsEditor == null)
			commonLiveOpsEditor = getSharedPreferences(context).edit();
		return commonLiveOpsEditor;
	}

	public String getNotificationIconName(Context context){
		// Returns an empty string when no icon name has been stored.
		return getSharedPreferences(context).getString(LIVEOPS_NOTIFICATION_ICON_NAME_KEY, "");
	}
	
	public void setNotificationIconName(final Context context, final String notificationIconName){
		// The write runs on a new thread, so this method returns before the value is committed,
		// and a read right after it may still return the previous value.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				getEditor(context).putString(LIVEOPS_NOTIFICATION_ICON_NAME_KEY, notificationIconName);
				getEditor(context).commit();
			}
		}).start();
	}
	
	///////////////////////////for custom notification
	public boolean getUseCustomNotificationFlag(Context context){
		return getSharedPreferences(context).getBoolean(LIVEOPS_USE_CUSTOM_NOTIFICATION, false);
	}
	
	
	public void setUseCustomNotificationFlag(final Context context, final boolean useCustomNotification){
		new Thread(new Runnable() {
			@Override
			public void run() {
				getEditor(context).putBoolean(LIVEOPS_USE_CUSTOM_NOTIFICATION, useCustomNotification);
				getEditor(context).commit();
			}
		}).start();
	}

	public boolean getIsGcmPushEnable(Context context){
		// Defaults to true, so push counts as enabled until it is set to false. The other flags
		// here default to false.
		return getSharedPreferences(context).getBoolean(LIVEOPS_ENABLE_GCM_PUSH_KEY, true);
	}

	public void setIsGcmPushEnable(final Context context, final boolean isGcmPushEnable){
		new Thread(new Runnable() {

			@Override
			public void run() {
				getEditor(context).putBoolean(LIVEOPS_ENABLE_GCM_PUSH_KEY, isGcmPushEnable);
				getEditor(context).commit();
			}
		}).start();
	}

	
	public int getPopupInfoRevision(Context context){
		// Returns 0 when no revision has been stored.
		return getSharedPreferences(context).getInt(LIVEOPS_POPUP_INFO_REVISION_KEY, 0);
	}
	
	public void setPopupInfoRevision(final Context context, final int revision){
		new Thread(new Runnable() {
			@Override
			public void run() {
				getEditor(context).putInt(LIVEOPS_POPUP_INFO_REVISION_KEY, revision);
				getEditor(context).commit();
			}
		}).start();
	}
	
	public String getPopUpSpaces(Context context) {
		return getSharedPreferences(context).getString(
				LIVEOPS_POPUP_INFO_KEY, "");
	}
	
	public void setPopUpSpaces(final Context context, final String popUpSpaces) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				getEditor(context).putString(LIVEOPS_POPUP_INFO_KEY, popUpSpaces);
				getEditor(context).commit();
			}
		}).start();
	}
	
	public String getGCMRegistrationId(Context context) {
		return getSharedPreferences(context).getString(
				LIVEOPS_REGISTRATION_ID_KEY, "");
	}
	
	public void setGCMRegistrationId(final Context context, final String regId) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				getEditor(context).putString(LIVEOPS_REGISTRATION_ID_KEY, regId);
				getEditor(context).commit();
			}
		}).start();
		
	}
	
	public String getUserId(Context context){
		return getSharedPreferences(context).getString(LIVEOPS_USER_ID, "");
	}
	
	public void setUserId(final Context context, final String userID){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				getEditor(context).putString(LIVEOPS_USER_ID, userID);
				getEditor(context).commit();
			}
		}).start();
		
	}
	
	public int getAppVersion(Context context) {
		return getSharedPreferences(context).getInt(LIVEOPS_APP_VERSION_KEY,
				0);
	}
	
	public void setAppVersion(final Context context, final int appVersion) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				getEditor(context).putInt(LIVEOPS_APP_VERSION_KEY, appVersion);
				getEditor(context).commit();
			}
		}).start();
		
	}
	
	/**
	 * Returns false until a setter thread has committed true.
	 */
	public boolean getRegisteredOnServer(Context context) {
        return getSharedPreferences(context).getBoolean(LIVEOPS_IS_REGESTRATIONID_ON_SERVER_KEY, false);
    }
	
	public void setRegisteredOnServer(final Context context, final boolean isRegistered){
		new Thread(new Runnable() {
			@Override
			public void run() {
				getEditor(context).putBoolean(LIVEOPS_IS_REGESTRATIONID_ON_SERVER_KEY, isRegistered);
				getEditor(context).commit();
			}
		}).start();
		
	}
	
	public long getExpirationTime(Context context) {
        // Returns 0 when no expiration time has been stored.
        return getSharedPreferences(context).getLong(LIVEOPS_IS_REGESTRATIONID_ON_SERVER_EXPIRE_KEY, 0);
    }
	
	public void setExpirationTime(final Context context, final long expirationTime) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				getEditor(context).putLong(LIVEOPS_IS_REGESTRATIONID_ON_SERVER_EXPIRE_KEY, expirationTime);
		        getEditor(context).commit();
				
			}
		}).start();
		
    }
	
	public long getBackgroundTime(Context context){
		return getSharedPreferences(context).getLong(LIVEOPS_BACKGROUND_TIME, 0);		
	}
	
	/**
	 * Unlike the setters above, this one writes and commits on the caller's thread, so the value
	 * is stored when the method returns.
	 */
	public void setBackgroundTime(Context context, long endTimer){
		getEditor(context).putLong(LIVEOPS_BACKGROUND_TIME, endTimer);
		getEditor(context).commit();
	}
	
	public long getStartSessionTime(Context context){
		return getSharedPreferences(context).getLong(LIVEOPS_START_SESSION_TIME, 0);
	}
	
	public void setStartSessionTime(Context context, long startSessionTime){
		getEditor(context).putLong(LIVEOPS_START_SESSION_TIME, startSessionTime);
		getEditor(context).commit();
	}
	
	public int getSessionIndex(Context context){
		return getSharedPreferences(context).getInt(LIVEOPS_SESSION_INDEX, 0);
	}
	
	public void setSessionIndex(Context context, int sessionIndex){
		getEditor(context).putInt(LIVEOPS_SESSION_INDEX, sessionIndex);
	    getEditor(context).commit();
	}
	
	/**
	 * All three values are put first and then saved by a single commit, so they are written
	 * together.
	 */
	public void setSessionTrackingInfo(Context context, int sessionIndex, long startSessionTime, long endTimer){
		getEditor(context).putInt(LIVEOPS_SESSION_INDEX, sessionIndex);
	    getEditor(context).putLong(LIVEOPS_START_SESSION_TIME, startSessionTime);
	    getEditor(context).putLong(LIVEOPS_BACKGROUND_TIME, endTimer);
	    getEditor(context).commit();
	}
}
