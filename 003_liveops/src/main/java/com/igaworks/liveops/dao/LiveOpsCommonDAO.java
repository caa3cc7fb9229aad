package com.igaworks.liveops.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.util.bolts_task.Task;

/**
 * Process-wide store for LiveOps settings, kept in the "Igaworks_Liveops_Common_SharePrefs" file.
 * Getters read synchronously. Many setters write on a new thread or on Task.BACKGROUND_EXECUTOR,
 * so a get right after one of those set calls may still return the old value.
 */
public class LiveOpsCommonDAO {

    public static final String LIVEOPS_COMMON_SP = "Igaworks_Liveops_Common_SharePrefs";
    public static final String NOTIFICATION_CHANNEL_NAME = "android_o_channel_name";
    public static final String NOTIFICATION_CHANNEL_DESCRIPTION = "android_o_channel_desription";
    public static final String NOTIFICATION_CHANNEL_LIGHT = "android_o_channel_light";
    public static final String NOTIFICATION_CHANNEL_VIBRATE = "android_o_channel_vibrate";
    public static final String LIVEOPS_NOTIFICATION_ICON_NAME_KEY = "noti_ic_name";
    public static final String LIVEOPS_NOTIFICATION_ICON_BACKGROUND_KEY = "IconBackgroundColor";
    public static final String LIVEOPS_NOTIFICATION_LARGE_ICON_NAME_KEY = "large_noti_ic_name";
    public static final String LIVEOPS_GCM_PUSH_ENABLE_TEMPORORY = "is_enable_gcm_push_temporory";
    public static final String LOCAL_PUSH_ENABLE_PERSISTENT = "local_push_enable_persistent";
    public static final String LIVEOPS_USER_ID = "User_ID";
    public static final String LIVEOPS_POPUP_INFO_REVISION_KEY = "PopupInfoRevision";
    public static final String LIVEOPS_POPUP_INFO_KEY = "PopupSpaces";
    public static final String LIVEOPS_USER_INFO_KEY = "LiveOpsUser";
    public static final String LIVEOPS_REGISTRATION_ID_KEY = "GCM_RegistrationId";
    public static final String LIVEOPS_3rd_REGISTRATION_ID_KEY = "latest_registartionID";
    public static final String LIVEOPS_APP_VERSION_KEY = "App_Version";
    public static final String LIVEOPS_IS_REGESTRATIONID_ON_SERVER_KEY = "IsRegisteredOnLiveOps";
    public static final String LIVEOPS_IS_REGESTRATIONID_ON_SERVER_EXPIRE_KEY = "IsRegisteredOnLiveOpsExpire";
    public static final String LIVEOPS_USE_CUSTOM_NOTIFICATION = "customNotification";
    public static final String LIVEOPS_LEGACY_GOOGLE_AD_ID = "adid";
    public static final String LIVEOPS_BACKGROUND_TIME = "endTimer";
    public static final String LIVEOPS_SESSION_INDEX = "sessionIndex";
    public static final String LIVEOPS_START_SESSION_TIME = "Start_session_time";
    public static final String NOTI_VISIBILITY = "visibility";
    public static final String NOTI_PRIORITY = "priority";
    public static final String NOTI_USE_STACKING = "use_Stacking";
    public static final String NOTI_STACKING_OPTION = "useTitleForStacking";
    public static final String NOTI_CONTENT_TITLE = "ContentTitle";
    public static final String NOTI_CONTENT_TEXT = "contentText";
    public static final String NOTI_BIG_CONTENT_TITLE = "bigContentTitle";
    public static final String NOTI_BIG_CONTENT_SUMMARY_TEXT = "SummaryText";

    /**
     * 7 days in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604800000.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 604800000; // 7 days

    private static LiveOpsCommonDAO singleton;
    private SharedPreferences commonLiveOpsSP;
    /**
     * A single Editor is shared by all callers and threads. Puts from one setter can be flushed by
     * another setter's commit or apply.
     */
    private Editor commonLiveOpsEditor;

    private LiveOpsCommonDAO() {
    }

    public static LiveOpsCommonDAO getInstance() {
        if (singleton == null)
            singleton = new LiveOpsCommonDAO();

        return singleton;
    }


    /**
     * Cached from the first context passed in. Later contexts are ignored.
     */
    private SharedPreferences getSharedPreferences(Context context) {
        if (commonLiveOpsSP == null)
            commonLiveOpsSP = context.getSharedPreferences(LIVEOPS_COMMON_SP, Context.MODE_PRIVATE);

        return commonLiveOpsSP;
    }

    private synchronized Editor getEditor(Context context) {
        if (commonLiveOpsEditor == null)
            commonLiveOpsEditor = getSharedPreferences(context).edit();

        return commonLiveOpsEditor;
    }

    /**
     * The four values are put into the shared editor and then written asynchronously with apply().
     */
    public void setNotificationChannel(Context context, String channelName, String description, boolean enableLight, boolean enableVibration) {
        getEditor(context).putString(NOTIFICATION_CHANNEL_NAME, channelName);
        getEditor(context).putString(NOTIFICATION_CHANNEL_DESCRIPTION, description);
        getEditor(context).putBoolean(NOTIFICATION_CHANNEL_LIGHT, enableLight);
        getEditor(context).putBoolean(NOTIFICATION_CHANNEL_VIBRATE, enableVibration);
        getEditor(context).apply();
    }

    /**
     * Written with commit(), which blocks the caller until the values are saved.
     */
    public void setNotificationIconStyle(Context context, String notificationIconName, String largeIcon, int backgroundColor) {
        getEditor(context).putString(LIVEOPS_NOTIFICATION_ICON_NAME_KEY, notificationIconName);
        getEditor(context).putString(LIVEOPS_NOTIFICATION_LARGE_ICON_NAME_KEY, largeIcon);
        getEditor(context).putInt(LIVEOPS_NOTIFICATION_ICON_BACKGROUND_KEY, backgroundColor);
        getEditor(context).commit();
    }


    /**
     * @param context
     * @return String
     * @brief Returns Notification ic name. Synchronous access.
     */
    public String getNotificationIconName(Context context) {
        return getSharedPreferences(context).getString(LIVEOPS_NOTIFICATION_ICON_NAME_KEY, "");
    }

    /**
     * @param context
     * @param notificationIconName
     * @brief Sets notification ic name.
     */
    public void setNotificationIconName(final Context context, final String notificationIconName) {
        // Notification ic name
        new Thread(new Runnable() {
            public void run() {
                getEditor(context).putString(LIVEOPS_NOTIFICATION_ICON_NAME_KEY, notificationIconName);
                getEditor(context).commit();
            }
        }).start();
    }

    /**
     * If no color is stored, the default 0xffffffff is opaque white in ARGB.
     */
    public int getNotificationIconBackgroundColor(Context context) {
        return getSharedPreferences(context).getInt(LIVEOPS_NOTIFICATION_ICON_BACKGROUND_KEY, 0xffffffff);
    }

    /**
     * @param context
     * @param argb
     * @brief Sets notification icon background color.
     */
    public void setNotificationIconBackgroundColor(final Context context, final int argb) {
        new Thread(new Runnable() {
            public void run() {
                getEditor(context).putInt(LIVEOPS_NOTIFICATION_ICON_BACKGROUND_KEY, argb);
                getEditor(context).commit();
            }
        }).start();
    }

    /**
     * @param context
     * @return String
     * @brief Returns large icon name. Synchronous access.
     */
    public String getLargeIconName(Context context) {
        return getSharedPreferences(context).getString(LIVEOPS_NOTIFICATION_LARGE_ICON_NAME_KEY, "");
    }

    /**
     * @param context
     * @param largeIconName
     * @brief Sets large icon name.
     */
    public void setLargeIconName(final Context context, final String largeIconName) {
        // Notification large icon
        new Thread(new Runnable() {
            public void run() {
                getEditor(context).putString(LIVEOPS_NOTIFICATION_LARGE_ICON_NAME_KEY, largeIconName);
                getEditor(context).commit();
            }
        }).start();
    }


    /**
     * @param context
     * @return boolean
     * @brief Returns custom notification flag. Synchronous access.
     */
    public boolean getUseCustomNotificationFlag(Context context) {
        return getSharedPreferences(context).getBoolean(LIVEOPS_USE_CUSTOM_NOTIFICATION, false);
    }

    /**
     * @param context
     * @param useCustomNotification
     * @brief Sets custom notification flag.
     */
    public void setUseCustomNotificationFlag(final Context context, final boolean useCustomNotification) {
        // Use custom notification
        new Thread(new Runnable() {
            public void run() {
                getEditor(context).putBoolean(LIVEOPS_USE_CUSTOM_NOTIFICATION, useCustomNotification);
                getEditor(context).commit();
            }
        }).start();
    }

    /**
     * @param context
     * @return boolean
     * @brief Returns whether a temporary gcm push enable is stored.
     */
    public boolean hasTemporaryGcmPushEnable(Context context) {
        return getSharedPreferences(context).contains(LIVEOPS_GCM_PUSH_ENABLE_TEMPORORY);
    }


    /**
     * Runs on the background executor. The key is removed only if it is present, and its last
     * value is logged before removal. Any exception is logged, not thrown.
     */
    public void clearTemportyGcmPushEnable(final Context context) {
        Task.BACKGROUND_EXECUTOR.execute(
                new Runnable() {
                    public void run() {
                        try {
                            SharedPreferences sp = getSharedPreferences(context);

                            if (sp.contains(LIVEOPS_GCM_PUSH_ENABLE_TEMPORORY)) {
                                boolean enable = sp.getBoolean(LIVEOPS_GCM_PUSH_ENABLE_TEMPORORY, false);
                                LiveOpsLogger.logging(context, "LiveOps", "Successfull update enable gcm service = " + enable, Log.DEBUG, false);
                                Editor edt = getEditor(context);
                                edt.remove(LIVEOPS_GCM_PUSH_ENABLE_TEMPORORY);
                                edt.apply();
                            }

                        } catch (Exception ex) {
                            Log.e("LiveOps", "clearTemportyGcmPushEnable Error: " + ex.getMessage());
                        }
                    }
                });
    }

    /**
     * @param context
     * @param isGcmPushEnable
     * @brief Sets temporary gcm push enable.
     */
    public void setTemporaryGcmPushEnable(final Context context, boolean isGcmPushEnable) {
        // Saved asynchronously. hasTemporaryGcmPushEnable reports true only once this write has
        // landed, and stays true until clearTemportyGcmPushEnable runs.
        Task.BACKGROUND_EXECUTOR.execute(
                new Runnable() {
                    public void run() {
                        getEditor(context).putBoolean(LIVEOPS_GCM_PUSH_ENABLE_TEMPORORY, isGcmPushEnable);
                        getEditor(context).commit();
                    }
                });

    }


    /**
     * @param context
     * @return boolean
     * @brief Returns whether a local push enable is stored.
     */
    public boolean hasLocalPushEnable(Context context) {
        return getSharedPreferences(context).contains(LOCAL_PUSH_ENABLE_PERSISTENT);
    }

    /**
     * @param context
     * @return boolean
     * @brief Returns local push enable.
     */
    public boolean getLocalPushEnable(Context context) {
        // Defaults to true when nothing is stored. Use hasLocalPushEnable to tell a stored value
        // from the default.
        return getSharedPreferences(context).getBoolean(LOCAL_PUSH_ENABLE_PERSISTENT, true);
    }


    /**
     * @param context
     * @param isLocalPushEnable
     * @brief Sets local push enable.
     */
    public void setLocalPushEnable(final Context context, final boolean isLocalPushEnable) {
        // Written through the shared editor and saved with apply(), so the write is asynchronous.
        Task.BACKGROUND_EXECUTOR.execute(new Runnable() {
            public void run() {
                getEditor(context).putBoolean(LOCAL_PUSH_ENABLE_PERSISTENT, isLocalPushEnable);
                getEditor(context).apply();
            }
        });

    }


    /**
     * @param context
     * @return int
     * @brief Returns popup info revision currently in shared preference. Synchronous access.
     */
    public int getPopupInfoRevision(Context context) {
        // Returns 0 when no revision is stored yet.
        return getSharedPreferences(context).getInt(LIVEOPS_POPUP_INFO_REVISION_KEY, 0);
    }

    /**
     * @param context
     * @param revision
     * @brief Sets popup info revision. The value is put on the calling thread, so calls keep
     * their order; only the commit runs on a new thread.
     */
    public void setPopupInfoRevision(final Context context, final int revision) {
        getEditor(context).putInt(LIVEOPS_POPUP_INFO_REVISION_KEY, revision);
        new Thread(new Runnable() {
            public void run() {
                getEditor(context).commit();
            }
        }).start();
    }

    /**
     * @param context
     * @return String
     * @brief Returns stored popup spaces.
     */
    public String getPopUpSpaces(Context context) {
        return getSharedPreferences(context).getString(LIVEOPS_POPUP_INFO_KEY, "");
    }

    /**
     * @param context
     * @param popUpSpaces
     * @brief Sets popup spaces.
     */
    public void setPopUpSpaces(final Context context, final String popUpSpaces) {
        // Popup info, stored on the calling thread so that it is there when the listener is told
        getEditor(context).putString(LIVEOPS_POPUP_INFO_KEY, popUpSpaces);
        getEditor(context).commit();
    }

    /**
     * @param context
     * @return String
     * @brief Returns GCM registration ID.
     */
    public String getGCMRegistrationId(Context context) {
        return getSharedPreferences(context).getString(LIVEOPS_REGISTRATION_ID_KEY, "");
    }

    /**
     * @param context
     * @param regId
     * @brief Sets GCM registration ID.
     */
    public void setGCMRegistrationId(final Context context, final String regId) {
        new Thread(new Runnable() {
            public void run() {
                getEditor(context).putString(LIVEOPS_REGISTRATION_ID_KEY, regId);
                getEditor(context).commit();
            }
        }).start();
    }


    /**
     * @param context
     * @return String
     * @brief Returns 3rd party GCM registration ID.
     */
    public String get3rdGCMRegistrationId(Context context) {
        return getSharedPreferences(context).getString(LIVEOPS_3rd_REGISTRATION_ID_KEY, "");
    }

    /**
     * @param context
     * @param regId
     * @brief Sets 3rd party GCM registration ID.
     */
    public void set3rdGCMRegistrationId(final Context context, final String regId) {
        new Thread(new Runnable() {
            public void run() {
                getEditor(context).putString(LIVEOPS_3rd_REGISTRATION_ID_KEY, regId);
                getEditor(context).commit();
            }
        }).start();
    }

    /**
     * @param context
     * @return String
     * @brief Returns UserId.
     */
    public String getUserId(Context context) {
        return getSharedPreferences(context).getString(LIVEOPS_USER_ID, "");
    }

    /**
     * @param context
     * @param userID
     * @brief Sets UserId.
     */
    public void setUserId(final Context context, final String userID) {
        Task.BACKGROUND_EXECUTOR.execute(
                new Runnable() {
                    public void run() {
                        getEditor(context).putString(LIVEOPS_USER_ID, userID);
                        getEditor(context).commit();
                    }
                });

    }

    /**
     * @param context
     * @return int
     * @brief Returns stored App version.
     */
    public int getAppVersion(Context context) {
        return getSharedPreferences(context).getInt(LIVEOPS_APP_VERSION_KEY, 0);
    }

    /**
     * @param context
     * @param appVersion
     * @brief Sets App version.
     */
    public void setAppVersion(final Context context, final int appVersion) {
        // App version
        new Thread(new Runnable() {
            public void run() {
                getEditor(context).putInt(LIVEOPS_APP_VERSION_KEY, appVersion);
                getEditor(context).commit();
            }
        }).start();
    }

    /**
     * @param context
     * @return boolean
     * @brief Returns Register Status on Liveops(Success or fail).
     */
    public boolean getRegisteredOnServer(Context context) {
        return getSharedPreferences(context).getBoolean(LIVEOPS_IS_REGESTRATIONID_ON_SERVER_KEY, false);
    }

    /**
     * @param context
     * @param isRegistered
     * @brief Sets Resgiter status (Success or fail).
     */
    public void setRegisteredOnServer(Context context, boolean isRegistered) {
        getEditor(context).putBoolean(LIVEOPS_IS_REGESTRATIONID_ON_SERVER_KEY, isRegistered);
        getEditor(context).commit();
    }

    /**
     * @param context
     * @return long
     * @brief Returns Expiration Time of Resigter Status on Liveops.
     */
    public long getExpirationTime(Context context) {
        // Returns 0 when no expiry is stored. The stored value is whatever setExpirationTime was
        // given. This class does not add REGISTRATION_EXPIRY_TIME_MS.
        return getSharedPreferences(context).getLong(LIVEOPS_IS_REGESTRATIONID_ON_SERVER_EXPIRE_KEY, 0);
    }

    /**
     * @param context
     * @param expirationTime
     * @brief Sets Expiration Time of Resigter Status on Liveops.
     */
    public void setExpirationTime(final Context context, final long expirationTime) {
        new Thread(new Runnable() {
            public void run() {
                getEditor(context).putLong(LIVEOPS_IS_REGESTRATIONID_ON_SERVER_EXPIRE_KEY, expirationTime);
                getEditor(context).commit();
            }
        }).start();
    }

    /**
     * @param context
     * @return String
     * @brief Returns Ad ID.
     */
    public String getAdid(Context context) {
        return getSharedPreferences(context).getString(LIVEOPS_LEGACY_GOOGLE_AD_ID, "");
    }

    /**
     * @param context
     * @param adid
     * @brief Sets Ad Id.
     */
    public void setAdid(Context context, String adid) {
        getEditor(context).putString(LIVEOPS_LEGACY_GOOGLE_AD_ID, adid);
        getEditor(context).commit();
    }

    /**
     * @param context
     * @return long
     * @brief Returns background time.
     */
    public long getBackgroundTime(Context context) {
        return getSharedPreferences(context).getLong(LIVEOPS_BACKGROUND_TIME, 0);
    }

    /**
     * @param context
     * @param endTimer
     * @brief Sets background time.
     */
    public void setBackgroundTime(Context context, long endTimer) {
        getEditor(context).putLong(LIVEOPS_BACKGROUND_TIME, endTimer);
        getEditor(context).commit();
    }

    /**
     * @param context
     * @return long
     * @brief Returns session start time.
     */
    public long getStartSessionTime(Context context) {
        return getSharedPreferences(context).getLong(LIVEOPS_START_SESSION_TIME, 0);
    }

    /**
     * @param context
     * @param startSessionTime
     * @brief Sets session start time.
     */
    public void setStartSessionTime(Context context, long startSessionTime) {
        getEditor(context).putLong(LIVEOPS_START_SESSION_TIME, startSessionTime);
        getEditor(context).commit();
    }

    /**
     * @param context
     * @return int
     * @brief  Returns Session Index Count of session tracking on Liveops.
     */
    public int getSessionIndex(Context context) {
        return getSharedPreferences(context).getInt(LIVEOPS_SESSION_INDEX, 0);
    }

    /**
     * @param context
     * @param sessionIndex
     * @brief Sets Session Index of session tracking on Liveops.
     */
    public void setSessionIndex(Context context, int sessionIndex) {
        getEditor(context).putInt(LIVEOPS_SESSION_INDEX, sessionIndex);
        getEditor(context).commit();

    }

    /**
     * @param context
     * @param sessionIndex
     * @param startSessionTime
     * @param endTimer
     * @brief Seets Session tracking Info on Liveops.
     */
    public void setSessionTrackingInfo(final Context context, int sessionIndex, long startSessionTime, long endTimer) {


        getEditor(context).putInt(LIVEOPS_SESSION_INDEX, sessionIndex);
        getEditor(context).putLong(LIVEOPS_START_SESSION_TIME, startSessionTime);
        getEditor(context).putLong(LIVEOPS_BACKGROUND_TIME, endTimer);
        getEditor(context).commit();

    }

    /**
     * @param context
     * @return int
     * @brief Returns Notification Priority Value of User Setting Option Data on Liveops.
     */
    public int getPriorityNotiOption(Context context) {
        return getSharedPreferences(context).getInt(NOTI_PRIORITY, 0);
    }

    /**
     * @param context
     * @param priority
     * @brief Seets Notification Priority Value of Noti Option on Liveops
     */
    public void setPriorityNotiOption(final Context context, int priority) {
        // The value is put and applied on the background executor, so getPriorityNotiOption may
        // still return the old value until that runs.
        Task.BACKGROUND_EXECUTOR.execute(new Runnable() {
            public void run() {
                getEditor(context).putInt(NOTI_PRIORITY, priority);
                getEditor(context).apply();
            }
        });
    }

    /**
     * @param context
     * @param visibility
     * @brief Seets visibility Value of Noti Option on Liveops
     */
    public void setVisibilityNotiOption(final Context context, int visibility) {
        Task.BACKGROUND_EXECUTOR.execute(new Runnable() {
            public void run() {
                getEditor(context).putInt(NOTI_VISIBILITY, visibility);
                getEditor(context).apply();
            }
        });

    }

    /**
     * @param context
     * @return int
     * @brief Returns Notification Visibility Value of User Setting Option Data on Liveops.
     */
    public int getVisibilityNotiOption(Context context) {
        return getSharedPreferences(context).getInt(NOTI_VISIBILITY, 0);
    }

    public boolean getUseStackingNotiOption(Context context) {
        return getSharedPreferences(context).getBoolean(NOTI_USE_STACKING, false);
    }

    /**
     * Defaults to true when nothing is stored, while the use-stacking flag defaults to false.
     */
    public boolean getTitleForStackingOption(Context context) {
        return getSharedPreferences(context).getBoolean(NOTI_STACKING_OPTION, true);
    }


    public String getStackingContenTitle(Context context) {
        return getSharedPreferences(context).getString(NOTI_CONTENT_TITLE, "");
    }

    public String getStackingContenText(Context context) {
        return getSharedPreferences(context).getString(NOTI_CONTENT_TEXT, "");
    }

    public String getStackingBigContentTitle(Context context) {
        return getSharedPreferences(context).getString(NOTI_BIG_CONTENT_TITLE, "");
    }

    public String getStackingBigContentSummaryText(Context context) {
        return getSharedPreferences(context).getString(NOTI_BIG_CONTENT_SUMMARY_TEXT, "");
    }

    /**
     * All six stacking values are written in one apply() on the background executor, so they are
     * saved together.
     */
    public void setStackingNotificationOption(final Context context, final boolean useStacking, final boolean useTitleForStacking, final String ContentTitle, final String ContentText, final String bigContentTitle, final String bigContentSummaryText) {
        Task.BACKGROUND_EXECUTOR.execute(new Runnable() {
            public void run() {
                Editor edt = getEditor(context);
                edt.putBoolean(NOTI_USE_STACKING, useStacking);
                edt.putBoolean(NOTI_STACKING_OPTION, useTitleForStacking);
                edt.putString(NOTI_CONTENT_TITLE, ContentTitle);
                edt.putString(NOTI_CONTENT_TEXT, ContentText);
                edt.putString(NOTI_BIG_CONTENT_TITLE, bigContentTitle);
                edt.putString(NOTI_BIG_CONTENT_SUMMARY_TEXT, bigContentSummaryText);
                edt.apply();
            }
        });
    }

}
