/*
 * Reads and writes the PopupCpHistory SQLite table, which holds one history row per space key and
 * campaign id pair, through PopupHistoryDBManager. Every method pairs getDatabase() with
 * closeDatabase() on each exit path, including the catch blocks. getSingleCampaignHistory and
 * clearPopupImpressionPerSession run on the caller's thread. The insert and update methods start a
 * new thread per call and return at once, so callers never see the outcome. updateShowTodayOption
 * first reads the row and updates only if one exists. Inserts and updates also copy
 * PushServiceImpl's current session index and start time into the row.
 */
package com.igaworks.liveops.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.igaworks.core.IgawLogger;
import com.igaworks.impl.CommonFrameworkImpl;
import com.igaworks.liveops.model.PopupHistoryModel;
import com.igaworks.liveops.pushservice.PushServiceImpl;
import com.igaworks.liveops.utils.LiveOpsLogger;

public class PopupHistoryDAO {

    /**
     * Created on the first getDAO call. Later calls reuse it, so their context does not affect the
     * database.
     */
    private static PopupHistoryDAO mPopupHistoryDAO;

    /**
     * Stored as 1 and 0 in show_today_only. A new row also uses the value 0 for
     * isDoConversionTrue.
     */
    public static final int isShowTodayTrue = 1;
    public static final int isShowTodayFalse = 0;

    /**
     * Also stores the context in CommonFrameworkImpl when none is set. The logging calls and
     * updateShowTodayOption read that shared context.
     */
    public static PopupHistoryDAO getDAO(Context context) {

        if (mPopupHistoryDAO == null) {
            mPopupHistoryDAO = new PopupHistoryDAO(context);
        }

        if (CommonFrameworkImpl.getContext() == null) {
            CommonFrameworkImpl.setContext(context);
        }

        return mPopupHistoryDAO;
    }

    /**
     * A failure while setting up the database manager is only printed, so the constructor always
     * returns.
     */
    private PopupHistoryDAO(Context context) {

        try {
            PopupHistoryDBManager.initializeInstance(new PopupCampaignDBOpenHelper(context, PopupCampaignDBOpenHelper.DATABASE_NAME, null, PopupCampaignDBOpenHelper.DATABASE_VERSION));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no row matches or when anything throws. The cursor indexes 0 to 11 below
     * follow the order of the column array, so both must change together.
     */
    public PopupHistoryModel getSingleCampaignHistory(String spaceKey, String campaginKey) {

        Cursor cursor = null;

        SQLiteDatabase db = PopupHistoryDBManager.getInstance().getDatabase();

        try {

            cursor = db.query(true,
                    "PopupCpHistory",
                    new String[]{
                            "_id",
                            "space_key",
                            "campaign_id",
                            "notice_count",
                            "last_time_shown",
                            "today_notice_history",
                            "show_today_only",
                            "isDoConversionTrue",
                            "is_first_time_impresssion",
                            "noticeSessionCount",
                            "previous_sessionIndex",
                            "previous_start_session_time"
                    },
                    "space_key=? AND campaign_id=?",
                    new String[]{String.valueOf(spaceKey), String.valueOf(campaginKey)}, null, null, null, null);

            if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

                PopupHistoryDBManager.getInstance().closeDatabase();

                IgawLogger.Logging(CommonFrameworkImpl.getContext(), "LiveOps", "Result is NULL when Getting campaign history at spaceKey = " + spaceKey + " and campaginKey = " + campaginKey, Log.VERBOSE, true);
                return null;

            } else {
                if (cursor != null) cursor.moveToFirst();

                PopupHistoryModel cpHistory = new PopupHistoryModel();

                // _id is read as text and parsed, so a value that does not parse as an int lands
                // in the catch block and yields null.
                cpHistory.setKey(Integer.parseInt(cursor.getString(0)));
                cpHistory.setSpace_key(cursor.getString(1));
                cpHistory.setCampaign_id(cursor.getString(2));
                cpHistory.setNotice_count(cursor.getInt(3));
                cpHistory.setLast_time_shown(cursor.getString(4));
                cpHistory.set_notice_history(cursor.getString(5));
                cpHistory.setIsShowTodayOption(cursor.getInt(6));
                cpHistory.setIsDoConversionTrue(cursor.getInt(7));
                cpHistory.setIsFirstTimeImpression(cursor.getInt(8));
                cpHistory.set_notice_session_count(cursor.getInt(9));
                cpHistory.setPrevious_sessionIndex(cursor.getInt(10));
                cpHistory.setPrevious_start_session_time(cursor.getLong(11));

                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

                PopupHistoryDBManager.getInstance().closeDatabase();

                IgawLogger.Logging(CommonFrameworkImpl.getContext(), "LiveOps", "Get campaign history at spaceKey = " + spaceKey + " and campaginKey = " + campaginKey, Log.VERBOSE, true);

                return cpHistory;
            }

        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            e.printStackTrace();
            Log.e("LiveOps", "Error: " + e.getMessage().toString());
            PopupHistoryDBManager.getInstance().closeDatabase();
            return null;
        }
    }

    /**
     * Creates a row for a first impression with notice_count 1, show_today_only 1,
     * isDoConversionTrue 0, first-impression flag 1 and session count 1. SQLite returns -1 on
     * failure, which takes the error branch.
     */
    public void insertSingleCpHistory(final String spaceId, final String campaignId, final String last_time_shown, final String notice_history) {

        new Thread(new Runnable() {

            public void run() {
                SQLiteDatabase db = PopupHistoryDBManager.getInstance().getDatabase();

                try {

                    ContentValues newTaskValues = new ContentValues();
                    newTaskValues.put("space_key", spaceId);
                    newTaskValues.put("campaign_id", campaignId);
                    newTaskValues.put("notice_count", 1);
                    newTaskValues.put("last_time_shown", last_time_shown);
                    newTaskValues.put("today_notice_history", notice_history);
                    newTaskValues.put("show_today_only", isShowTodayTrue);
                    newTaskValues.put("isDoConversionTrue", isShowTodayFalse);
                    newTaskValues.put("is_first_time_impresssion", 1);
                    newTaskValues.put("noticeSessionCount", 1);
                    // The session values are read when the thread runs, not when this method was
                    // called.
                    newTaskValues.put("previous_sessionIndex", PushServiceImpl.sessionIndex);
                    newTaskValues.put("previous_start_session_time", PushServiceImpl.startSessionTime);

                    long result = db.insert("PopupCpHistory", null, newTaskValues);

                    if (result > 0) {

                        LiveOpsLogger.logging(CommonFrameworkImpl.getContext(), "LiveOps", "Successful added campaign history at spaceKey = " + spaceId + ", campaignkey = " + campaignId, Log.VERBOSE, true);

                    } else {

                        Log.e("LiveOps", "Fail to add campaign history at spaceKey = " + spaceId + ", campaignkey = " + campaignId);

                    }

                    PopupHistoryDBManager.getInstance().closeDatabase();

                } catch (Exception e) {

                    Log.e("LiveOps", "Error: " + e.getMessage().toString());
                    PopupHistoryDBManager.getInstance().closeDatabase();
                }

            }

        }).start();

    }

    /**
     * Writes the counts the caller has already computed rather than incrementing them. A row count
     * other than 1, such as 0 when the pair has no row yet, is only logged, and no row is
     * inserted.
     */
    public void updateSingleCpHistory(final String spaceId, final String campaignId, final int notice_count, final String last_time_shown, final String notice_history, final int notice_in_this_session) {

        new Thread(new Runnable() {
            public void run() {
                SQLiteDatabase db = PopupHistoryDBManager.getInstance().getDatabase();

                try {

                    ContentValues newTaskValues = new ContentValues();
                    newTaskValues.put("notice_count", notice_count);
                    newTaskValues.put("last_time_shown", last_time_shown);
                    newTaskValues.put("today_notice_history", notice_history);
                    newTaskValues.put("noticeSessionCount", notice_in_this_session);
                    newTaskValues.put("previous_sessionIndex", PushServiceImpl.sessionIndex);
                    newTaskValues.put("previous_start_session_time", PushServiceImpl.startSessionTime);

                    long numberOfRowAffected = db.update("PopupCpHistory", newTaskValues, "space_key=? AND campaign_id=?", new String[]{String.valueOf(spaceId), String.valueOf(campaignId)});

                    if (numberOfRowAffected == 1) {

                        LiveOpsLogger.logging(CommonFrameworkImpl.getContext(), "LiveOps", "Successfully Updated campaign history at spaceKey = " + spaceId + ", campaignkey = " + campaignId, Log.VERBOSE, true);

                    } else {
                        Log.e("LiveOps", "Error when Updating campaign history at spaceKey = " + spaceId + ", campaignkey = " + campaignId);
                    }

                    PopupHistoryDBManager.getInstance().closeDatabase();

                } catch (Exception e) {
                    Log.e("LiveOps", "Error: " + e.getMessage().toString());
                    PopupHistoryDBManager.getInstance().closeDatabase();
                }

            }
        }).start();

    }

    /**
     * Needs the shared context. Without it, the method logs a warning and does nothing.
     */
    public void updateShowTodayOption(final String spaceId, final String campaignId, final int showTodayOption) {
        new Thread(new Runnable() {
            public void run() {

                if (CommonFrameworkImpl.getContext() == null) {
                    Log.w("LiveOps", "Context is null. Pls check your IgawCommon SDK integration code");
                    return;
                }

                // This lookup opens and closes the database itself before the update below opens
                // it again. With no matching row, nothing is written or logged.
                PopupHistoryModel popupHistory = PopupHistoryDAO.getDAO(CommonFrameworkImpl.getContext()).getSingleCampaignHistory(spaceId, campaignId);

                if (popupHistory != null) {

                    SQLiteDatabase db = PopupHistoryDBManager.getInstance().getDatabase();

                    try {

                        ContentValues newTaskValues = new ContentValues();

                        newTaskValues.put("show_today_only", showTodayOption);

                        long numberOfRowAffected = db.update("PopupCpHistory", newTaskValues, "space_key=? AND campaign_id=?", new String[]{String.valueOf(spaceId), String.valueOf(campaignId)});

                        if (numberOfRowAffected == 1) {

                            LiveOpsLogger.logging(CommonFrameworkImpl.getContext(), "LiveOps", "Successfully Updated shownOnlyToday Option to " + (showTodayOption == PopupHistoryDAO.isShowTodayTrue ? "True" : "False") + "  at spaceKey = " + spaceId + ", campaignkey = " + campaignId, Log.VERBOSE, true);

                        } else {
                            Log.w("LiveOps", "Error when Updating shownOnlyToday Option to " + (showTodayOption == PopupHistoryDAO.isShowTodayTrue ? "True" : "False") + " at spaceKey = " + spaceId + ", campaignkey = " + campaignId);
                        }

                        PopupHistoryDBManager.getInstance().closeDatabase();

                    } catch (Exception e) {
                        Log.e("LiveOps", "Error: " + e.getMessage().toString());
                        PopupHistoryDBManager.getInstance().closeDatabase();
                    }
                }
            }
        }).start();
    }

    /**
     * Sets isDoConversionTrue to 1. Nothing in this class sets it back to 0.
     */
    public void updateDoConversionTrueCol(final String spaceId, final String campaignId) {
        new Thread(new Runnable() {

            public void run() {

                SQLiteDatabase db = PopupHistoryDBManager.getInstance().getDatabase();

                try {

                    ContentValues newTaskValues = new ContentValues();

                    newTaskValues.put("isDoConversionTrue", 1);

                    long numberOfRowAffected = db.update("PopupCpHistory", newTaskValues, "space_key=? AND campaign_id=?", new String[]{String.valueOf(spaceId), String.valueOf(campaignId)});

                    if (numberOfRowAffected == 1) {
                        LiveOpsLogger.logging(CommonFrameworkImpl.getContext(), "LiveOps", "Successfully Updated DO_CONVERSION_TRUE at spaceKey = " + spaceId + ", campaignkey = " + campaignId, Log.VERBOSE, true);

                    } else {
                        Log.e("LiveOps", "Error when Updating DO_CONVERSION_TRUE Option at spaceKey = " + spaceId + ", campaignkey = " + campaignId);
                    }

                    PopupHistoryDBManager.getInstance().closeDatabase();

                } catch (Exception e) {
                    Log.e("LiveOps", "Error: " + e.getMessage().toString());
                    PopupHistoryDBManager.getInstance().closeDatabase();
                }

            }

        }).start();
    }

    /**
     * Unlike the other writers, this runs on the caller's thread and blocks it for the update. It
     * resets only the per-session count to 0, leaving notice_count and the other columns as they
     * are.
     */
    public void clearPopupImpressionPerSession(final String spaceId, final String campaignId) {

        SQLiteDatabase db = PopupHistoryDBManager.getInstance().getDatabase();

        try {

            ContentValues newTaskValues = new ContentValues();

            newTaskValues.put("noticeSessionCount", 0);

            long numberOfRowAffected = db.update("PopupCpHistory", newTaskValues, "space_key=? AND campaign_id=?", new String[]{String.valueOf(spaceId), String.valueOf(campaignId)});

            if (numberOfRowAffected == 1) {

                LiveOpsLogger.logging(CommonFrameworkImpl.getContext(), "LiveOps", "Successfully clearPopupImpressionPerSession at spaceKey = " + spaceId + ", campaignkey = " + campaignId, Log.VERBOSE, true);

            } else {
                Log.e("LiveOps", "Error on clearPopupImpressionPerSession() at spaceKey = " + spaceId + ", campaignkey = " + campaignId);
            }

            PopupHistoryDBManager.getInstance().closeDatabase();

        } catch (Exception e) {
            Log.e("LiveOps", "Error: " + e.getMessage().toString());
            PopupHistoryDBManager.getInstance().closeDatabase();
        }
    }

}
