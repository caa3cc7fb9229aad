/*
 * Persists three values in the private preferences file "LiveOpsUserPropertyCache": the
 * user-properties JSON, the time of the last login, and a device id. It also reports whether that
 * cached data may still be used. Each getter returns "" for a key never written.
 * getUserpUserPropertyCacheModel reads all three values. It marks the cache valid only if the last
 * login is under 14 days old, the stored id equals the caller's, and the stored JSON parses.
 * Without a prior setLastLoginTime call, the cache is never valid.
 */
package com.igaworks.liveops.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.igaworks.dao.AdbrixDB_v2;
import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.liveops.utils.LiveOpsUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPropertyCache {

	private static String USER_CACHE_KEY = "userCache";
	private static String LAST_LOGIN_TIME_KEY = "LastLoginTime";
	private static String ADID_KEY = "adid";
	
	private static UserPropertyCache userCache;

	private UserPropertyCache() {

	}

	/**
	 * Lazily creates one shared instance under a class lock; the instance keeps no fields, so all
	 * state lives in the preferences file.
	 */
	public static synchronized UserPropertyCache getInstance() {
		if (userCache == null) {
			userCache = new UserPropertyCache();
		}

		return userCache;
	}

	/**
	 * isValidCache holds the caller-facing verdict; getUserpUserPropertyCacheModel starts it false
	 * and only the age check can raise it.
	 */
	public class UserPropertyCacheModel {
		public String userJsonStr;
		public String lastLoginTimeStr;
		public String adid;
		public boolean isValidCache;

		public UserPropertyCacheModel(String userJsonStr, String lastLoginTimeStr, String adid, boolean isValidCache) {
			this.userJsonStr = userJsonStr;
			this.lastLoginTimeStr = lastLoginTimeStr;
			this.adid = adid;
			this.isValidCache = isValidCache;
		}
	}

	/**
	 * A null user writes nothing and leaves any earlier JSON in place; apply() commits
	 * asynchronously.
	 */
	public void setUserPropertiesCache(Context context, JSONObject user) {
		if (user != null) {
			SharedPreferences UserPropertiesCache = context.getSharedPreferences("LiveOpsUserPropertyCache", Context.MODE_PRIVATE);
			SharedPreferences.Editor mainEd = UserPropertiesCache.edit();
			mainEd.putString(USER_CACHE_KEY, user.toString());
			mainEd.apply();
		}

	}

	public String getUserPropertiesCache(Context context) {
		SharedPreferences UserPropertiesCache = context.getSharedPreferences("LiveOpsUserPropertyCache", Context.MODE_PRIVATE);
		return UserPropertiesCache.getString(USER_CACHE_KEY, "");
	}

	public void setLastLoginTime(Context context) {

		SharedPreferences UserPropertiesCache = context.getSharedPreferences("LiveOpsUserPropertyCache", Context.MODE_PRIVATE);
		SharedPreferences.Editor mainEd = UserPropertiesCache.edit();
		// Stored with DB_DATE_FORMAT but parsed later with "yyyy-MM-dd HH:mm:ss", so the two
		// patterns must agree or every read is judged invalid.
		mainEd.putString(LAST_LOGIN_TIME_KEY, AdbrixDB_v2.DB_DATE_FORMAT.format(new Date()));
		mainEd.apply();
	}

	public String getLastLoginTime(Context context) {	
		SharedPreferences UserPropertiesCache = context.getSharedPreferences("LiveOpsUserPropertyCache", Context.MODE_PRIVATE);
		return UserPropertiesCache.getString(LAST_LOGIN_TIME_KEY, "");			
	}
	
	public void setDeviceId(Context context, String adid) {
		// A null or empty id is ignored, keeping the previously stored one.
		if(!LiveOpsUtils.isEmptyString(adid)){
			SharedPreferences UserPropertiesCache = context.getSharedPreferences("LiveOpsUserPropertyCache", Context.MODE_PRIVATE);
			SharedPreferences.Editor mainEd = UserPropertiesCache.edit();
			mainEd.putString(ADID_KEY, adid);
			mainEd.apply();
		}
	}

	public String getDeviceId(Context context) {		
		SharedPreferences UserPropertiesCache = context.getSharedPreferences("LiveOpsUserPropertyCache", Context.MODE_PRIVATE);
		return UserPropertiesCache.getString(ADID_KEY, "");
	}

	public UserPropertyCacheModel getUserpUserPropertyCacheModel(Context context, String adid) {
		UserPropertyCacheModel model = new UserPropertyCacheModel(getUserPropertiesCache(context), getLastLoginTime(context), getDeviceId(context), false);
		String lastLoginTimeStr = model.lastLoginTimeStr;
		
		try {
			// With no stored login time every check is skipped and the model returns with
			// isValidCache still false.
			if (!LiveOpsUtils.isEmptyString(lastLoginTimeStr)) {
				Calendar now = Calendar.getInstance();
				now.setTime(new Date());

				Calendar last = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
				last.setTime(sdf.parse(lastLoginTimeStr));
				// Example: a login at 2 PM on day 1 stays valid until just before 2 PM on day 15,
				// because the comparison is strict.
				last.add(Calendar.DAY_OF_YEAR, 14);

				if (now.getTimeInMillis() < last.getTimeInMillis()) {
					model.isValidCache = true;
				}
				
				// Runs after the age check so an id mismatch, or a missing id, invalidates even a
				// fresh cache.
				if(LiveOpsUtils.isEmptyString(adid) || !adid.equals(model.adid)){
					model.isValidCache = false;					
				}
				
				if(LiveOpsUtils.isEmptyString(model.userJsonStr)){
					model.isValidCache = false;					
				}else{
					try {
						// Parsed only to prove the text is valid JSON; the result is discarded.
						new JSONObject(model.userJsonStr);
					} catch (JSONException je) {
						LiveOpsLogger.logging(context, "LiveOps", "UserPropertyCache Invalid User JSON: " + je.getMessage(), LiveOpsLogger.LOG_E, true);
						model.isValidCache = false;
					}
				}
			}
		} catch (Exception e) {
			// A login time that fails to parse lands here and marks the cache invalid.
			LiveOpsLogger.logging(context, "LiveOps", "UserPropertyCache Error: " + e.getMessage(), LiveOpsLogger.LOG_E, true);
			model.isValidCache = false;
		}

		return model;
	}

}
