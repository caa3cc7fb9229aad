// Stand-in for the core framework's TrackingActivitySQLiteDB: popup impressions queued for the
// tracking upload. There is no upload here, so they are kept in memory and logged.
package com.igaworks.dao.tracking;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrackingActivitySQLiteDB {

	public static class Impression {
		public final String spaceId;
		public final String createdAt;
		public final String conversionKey;
		public final boolean isFirstTime;

		Impression(String spaceId, String createdAt, String conversionKey, boolean isFirstTime) {
			this.spaceId = spaceId;
			this.createdAt = createdAt;
			this.conversionKey = conversionKey;
			this.isFirstTime = isFirstTime;
		}
	}

	/**
	 * Every impression set in this process, oldest first.
	 */
	public static final List<Impression> impressions = Collections.synchronizedList(new ArrayList<Impression>());

	private static TrackingActivitySQLiteDB instance;

	private TrackingActivitySQLiteDB() {}

	public static synchronized TrackingActivitySQLiteDB getInstance(Context context) {
		if (instance == null) {
			instance = new TrackingActivitySQLiteDB();
		}
		return instance;
	}

	/**
	 * The two leading numbers (the library passes 0, 0) are not kept. createdAt is Korea time,
	 * yyyyMMddHHmmss.
	 */
	public void setImpressionData(Context context, int a, int b, String spaceId, String createdAt, String conversionKey, boolean isFirstTime) {
		impressions.add(new Impression(spaceId, createdAt, conversionKey, isFirstTime));
		Log.i("IGAW_QA", "Impression: spaceId = " + spaceId + ", ck = " + conversionKey + ", createdAt = " + createdAt + ", firstTime = " + isFirstTime);
	}
}
