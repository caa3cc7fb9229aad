/*
 * Creates and upgrades the SQLite database that holds popup campaign display history, one row for
 * each pair of space key and campaign id. The column-name constants define the schema of the
 * single table and give the names other code uses to read and write it. When the version changes,
 * the table is dropped and rebuilt empty.
 */
package com.igaworks.liveops.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;

public class PopupCampaignDBOpenHelper extends SQLiteOpenHelper {

    /**
     * Formats and parses timestamps as year-month-day hour:minute:second text, using the default
     * locale and time zone.
     */
    public static final SimpleDateFormat DB_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static final String DATABASE_NAME = "livepopup.db";
    public static final int DATABASE_VERSION = 4;
    public static final String DATABASE_TABLE_POPUP_CP_HISTORY = "PopupCpHistory";

    // Database columns for PopupCpHistory table
    public final static String KEY = "_id"; // key = auto increment

    public final static String SPACE_ID = "space_key";
    public final static String CAMPAIGN_ID = "campaign_id";

    public final static String ALL_TIME_NOTICE_COUNT = "notice_count";
    public final static String LAST_TIME_SHOWN = "last_time_shown";

    public final static String TODAY_NOTICE_HISTORY = "today_notice_history";

    public final static String SHOW_TODAY_OPTION = "show_today_only";

    public final static String DO_CONVERSION_TRUE = "isDoConversionTrue";

    public final static String IS_FIRST_TIME_IMPRESSION_TRUE = "is_first_time_impresssion";

    public final static String NOTICE_SESSION_COUNT = "noticeSessionCount";
    
    public final static String PREV_SESSION_INDEX = "previous_sessionIndex";
    public final static String PREV_START_SESSION_TIME = "previous_start_session_time";


    /**
     * Name, factory and version are passed through unchanged, so the caller chooses the file and
     * the schema version. Passing a version higher than the stored one triggers onUpgrade.
     */
    public PopupCampaignDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);

    }

    /**
     * Every column is not null, so an insert must supply all of them. The UNIQUE clause with ON
     * CONFLICT REPLACE makes an insert with an existing space key and campaign id delete the old
     * row and add the new one, which gets a new _id.
     */
    private static String DATABASE_CREATE_POPUP_HISTORY = "create table "
            + DATABASE_TABLE_POPUP_CP_HISTORY + " (" + KEY
            + " integer primary key autoincrement, " + SPACE_ID
            + " text not null, " + CAMPAIGN_ID + " text not null, "
            + ALL_TIME_NOTICE_COUNT + " integer not null, "
            + LAST_TIME_SHOWN + " text not null, "
            + TODAY_NOTICE_HISTORY + " text not null,"
            + SHOW_TODAY_OPTION + " integer not null, "
            + DO_CONVERSION_TRUE + " integer not null, "
            + IS_FIRST_TIME_IMPRESSION_TRUE + " integer not null, "
            + NOTICE_SESSION_COUNT + " integer not null, "
            + PREV_SESSION_INDEX + " integer not null, "
            + PREV_START_SESSION_TIME + " integer not null,"
            + "UNIQUE(" + SPACE_ID + ", " + CAMPAIGN_ID + ") " + "ON CONFLICT REPLACE)";

    @Override
    public void onCreate(SQLiteDatabase _db) {
        // Runs only when the database file is first created, and builds the history table.
        String createCommand = String.format(DATABASE_CREATE_POPUP_HISTORY, KEY,
                SPACE_ID, CAMPAIGN_ID, ALL_TIME_NOTICE_COUNT, LAST_TIME_SHOWN, TODAY_NOTICE_HISTORY, SHOW_TODAY_OPTION, DO_CONVERSION_TRUE, IS_FIRST_TIME_IMPRESSION_TRUE, NOTICE_SESSION_COUNT, PREV_SESSION_INDEX, 
                PREV_START_SESSION_TIME,
                SPACE_ID, // 1. unique(space_key,
                CAMPAIGN_ID // 2. and campaign_id)
        );
        _db.execSQL(createCommand);
    }

    @Override
    public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
        // Dropping the table before calling onCreate discards all stored history on every upgrade.
        // For example, moving from version 3 to 4 leaves an empty table with the current schema.
        _db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_POPUP_CP_HISTORY);
        onCreate(_db);
    }

}
