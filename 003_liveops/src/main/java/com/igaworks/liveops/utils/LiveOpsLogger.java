/*
 * Writes to Android's Log at one of five levels, gated by whether a debug companion package is
 * installed and by two application meta-data keys. The package check and the liveops_log_enable
 * value are cached in static fields, so each is looked up at most once per process once found.
 * Messages marked onlyTestMode need the debug package or a "test" logger mode. "disable" mutes
 * everything unless the debug package is present.
 */
package com.igaworks.liveops.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class LiveOpsLogger {
	
	/**
	 * Only 0–4 reach a Log call, and any other value logs nothing. Callers passing Log.DEBUG (3)
	 * land on LOG_D because the two values coincide.
	 */
	public final static int LOG_E  = 0;
	public final static int LOG_W  = 1;
	public final static int LOG_I  = 2;
	public final static int LOG_D  = 3;
	public final static int LOG_V  = 4;

	public static void logging(Context context, String tag, String message, int logType){
		LiveOpsLogger.logging(context, tag, message, logType, true);
	}
	             
    public static ApplicationInfo appInfo;
    /**
     * 0 means not yet checked, 1 means the debug package is absent and 2 means it is present; any
     * value above 0 is reused without a new lookup.
     */
    public static int isInstalled = 0;
    public static String logEnable = null;
    
	/**
	 * Any failure of the lookup, including package not found, is recorded as 1.
	 */
	public static int checkPkgInstall(Context context){
		try{
			if(isInstalled > 0){
				return isInstalled;
			}
			PackageManager pm = context.getPackageManager();
			
			pm.getApplicationInfo("com.igaworks.adpopcorn.debug",0);
			isInstalled =  2;
			
		}catch(final Exception e){
			isInstalled = 1;
		}
		
		return isInstalled;
	}
	
	public static void logging(Context context, String tag, String message, int logType, boolean onlyTestMode){
		
		try{
			int isDebugAppInstalled = checkPkgInstall(context);

            // When the app has no meta-data bundle, logEnable stays null and this lookup is
            // repeated on every call.
            if (logEnable == null) {
                appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = appInfo.metaData;
                if (bundle != null)
                    logEnable = (String) bundle.get("liveops_log_enable");
            }

            // Without the debug package, test-only messages are dropped unless liveops_logger_mode
            // is exactly "test". That meta-data is re-read on each such call.
            if (isDebugAppInstalled < 2 && onlyTestMode) {
                String logMode = null;
                try {
                    appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    Bundle bundle = appInfo.metaData;
                    logMode = (String) bundle.get("liveops_logger_mode");
                } catch (PackageManager.NameNotFoundException e) {
                }

                if (logMode == null || !logMode.equals("test")) {
                    return;
                }
            }

            // "disable" overrides the test-mode allowance above; only the installed debug package
            // gets past it.
            if (logEnable != null && logEnable.equals("disable") && checkPkgInstall(context) < 2) {
                return;
            }
			
			switch (logType) {
			case LOG_E:
				Log.e(tag, message);
				break;
			case LOG_W:
				Log.w(tag, message);
				break;
			case LOG_I:
				Log.i(tag, message);
				break;
			case LOG_D:
				Log.d(tag, message);
				break;
			case LOG_V:
				Log.v(tag, message);
				break;
			}
		}catch (Exception e) {
            e.printStackTrace();
            Log.e("LiveOpsLogger", "LiveOpsLogger Logging Error");
		}
	
	}
}
