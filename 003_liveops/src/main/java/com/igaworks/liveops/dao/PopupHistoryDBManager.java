package com.igaworks.liveops.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Shares one database connection between threads. Each getDatabase must be matched by a
 * closeDatabase; the database is closed only when the last holder closes it.
 */
public class PopupHistoryDBManager {

	private static PopupHistoryDBManager instance;
	private static SQLiteOpenHelper mDatabaseHelper;

	private int mOpenCounter;
	private SQLiteDatabase mDatabase;

	/**
	 * Only the first call takes effect.
	 */
	public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
		if (instance == null) {
			instance = new PopupHistoryDBManager();
			// A later call with another helper is ignored, so the first helper decides which
			// database every caller gets.
			mDatabaseHelper = helper;
		}
	}

	public static synchronized PopupHistoryDBManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("PopupHistoryDBManager is not initialized, call initializeInstance first.");
		}
		return instance;
	}

	public synchronized SQLiteDatabase getDatabase() {
		if (mOpenCounter == 0) {
			// Opened only when no holder is left, so handles returned earlier stay valid until the
			// count falls back to zero.
			mDatabase = mDatabaseHelper.getWritableDatabase();
		}
		mOpenCounter++;
		return mDatabase;
	}

	public synchronized void closeDatabase() {
		mOpenCounter--;
		if (mOpenCounter == 0) {
			mDatabase.close();
		}
	}
}
