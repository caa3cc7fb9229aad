/*
 * Holds one pending conversion (conversion key, sub key) plus a retry counter in a private
 * SharedPreferences file, so a send can be retried later. backup bumps the counter and overwrites
 * both keys on a new thread, clear wipes the file on a new thread, and needRestore and the getters
 * read what is stored, with defaults. The singleton caches the preferences and a single editor on
 * first use, built from whichever Context arrives first.
 */
package com.igaworks.liveops.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.igaworks.liveops.utils.LiveOpsLogger;

import java.util.Collection;

public class RestoreUpdateConversionDAO {


	public static final String RESTORE_UPDATE_CONVERSION_SP = "LiveOps_Restore_Conversion";
	public static final String CONVERSION_KEY = "conversion_key";
	public static final String SUB_CONVERSION_KEY = "sub_conversion_key";
	public static final String RETRY_TIME_KEY = "retry_time_key";


	private SharedPreferences restore_conversion_SP;

	private SharedPreferences.Editor edt_resotre_conversion;

	private static RestoreUpdateConversionDAO singleton;

	private RestoreUpdateConversionDAO() {

	}

	/**
	 * Created lazily on the first call and reused afterwards.
	 */
	public static RestoreUpdateConversionDAO getInstance(){
		if(singleton == null)
			singleton = new RestoreUpdateConversionDAO();
		return singleton;
	}

	private SharedPreferences getSharedPreferences(Context context){

		// Cached after the first call, so Contexts passed later are ignored for this lookup.
		if(restore_conversion_SP == null )
			restore_conversion_SP = context.getSharedPreferences(RESTORE_UPDATE_CONVERSION_SP, Context.MODE_PRIVATE);

		return restore_conversion_SP;
	}


	/**
	 * The same editor is returned every time, so puts from backup and clear go into one shared
	 * pending edit set until a commit writes it.
	 */
	private synchronized SharedPreferences.Editor getEditor(Context context){
		if(edt_resotre_conversion == null )
			edt_resotre_conversion = getSharedPreferences(context).edit();

		return edt_resotre_conversion;
	}


	public boolean needRestore(Context context){

		Collection<?> conversionCol = getSharedPreferences(context).getAll().values();

		// Any stored key counts, including the retry counter on its own.
		if(conversionCol.size() > 0 )
			return true;
		else
			return false;
	}

	public int getRetryTime(Context context){

		// Returns 0 when nothing has been backed up yet or after clear.
		return getSharedPreferences(context).getInt(RETRY_TIME_KEY, 0);
	}

	public long getCK(Context context){

		// Returns -101 when no conversion key is stored; getSubCK uses the same default.
		return getSharedPreferences(context).getLong(CONVERSION_KEY, -101);
	}

	public long getSubCK(Context context){

		return getSharedPreferences(context).getLong(SUB_CONVERSION_KEY, -101);
	}

	public void backup(final Context context, final long ck, final long sub_ck){

		new Thread(new Runnable() {

			@Override
			public void run() {

				// The counter survives across backups until clear: the first backup reads 0 and
				// stores 1, the next reads 1 and stores 2.
				int retryTime = getRetryTime(context);

				retryTime++;

				getEditor(context).putInt(RETRY_TIME_KEY, retryTime);
				getEditor(context).putLong(CONVERSION_KEY, ck);
				getEditor(context).putLong(SUB_CONVERSION_KEY, sub_ck);
				// commit writes synchronously, which is acceptable because this runs on its own
				// thread.
				getEditor(context).commit();

				LiveOpsLogger.logging(context, "LiveOps", "Retry send conversion >> retry time: " + retryTime, Log.DEBUG, true);

			}
		}).start();
	}

	public void clear(final Context context){

		new Thread(new Runnable() {

			@Override
			public void run() {

				// Removes every key, including the retry counter, so needRestore becomes false
				// after the commit and the next backup stores 1 again.
				getEditor(context).clear();
				getEditor(context).commit();
				LiveOpsLogger.logging(context, "LiveOps", "Clear conversion cached", Log.DEBUG, true);
			}
		}).start();


	}

}
