/*
 * Keeps key-to-string pairs in a private preferences file. getRestoreConversionList returns every
 * stored value and then empties the file, so each value is returned at most once.
 */
package com.igaworks.liveops.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

public class PopupClickRestoreDAO {
	
	public static final String POPUP_CLICK_RESTORE_SP = "popupClickDao";
	public static final String KEY = "key";
	public static final String VALUE = "value";
	
	public static SharedPreferences getPopupClickRestoreSP (Context context) {
		
		return context.getSharedPreferences(POPUP_CLICK_RESTORE_SP, Context.MODE_PRIVATE);
	}
	
	/**
	 * commit() writes synchronously, and an existing key is overwritten.
	 */
	public static void addRestoreConversion (Context context, String key, String value) {
		
		Editor edt = getPopupClickRestoreSP(context).edit();
		edt.putString(key, value);
		edt.commit();
		
	}
	
	/**
	 * The finally block clears the file even when copying fails, in which case null is returned
	 * and the stored values are lost. Order is whatever getAll() yields.
	 */
	public static ArrayList<String> getRestoreConversionList (Context context) {
		
		try {

			Collection<String> conversions = (Collection<String>) getPopupClickRestoreSP(context).getAll().values();
			return new ArrayList<String>(conversions);
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("LiveOps", "getRestoreConversionList Error: " + e.getMessage());
			return null;
		} finally {
			try {
				Editor edt = getPopupClickRestoreSP(context).edit();
				edt.clear();
				edt.apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
