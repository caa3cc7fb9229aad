/*
 * Static helpers used across LiveOps. They cover a connectivity check, GMT+9 timestamps and date
 * reformatting, and a dimmed progress dialog sized by a screen scale factor. They also pick a
 * dialog theme, load bitmaps from drawables, assets, the classpath or a URL, and check the
 * manifest, permissions and foreground state. The methods are independent of one another and keep
 * no state of their own; they read only the Context, LiveOpsReceiver.isAppForeground and
 * ApDisplaySetterForXHigh.
 */
package com.igaworks.liveops.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.igaworks.core.IgawLogger;
import com.igaworks.liveops.pushservice.IgawLiveOpsPushMessageLauncherActivity;
import com.igaworks.liveops.pushservice.LiveOpsReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LiveOpsUtils {

	/**
	 * Shared by the datetime getter, StringDateToDate and the output side of Convert2DBFormat, so
	 * all three agree on one text form.
	 */
	final static String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Only tests that an active network entry exists; a non-null entry that is not connected still
	 * yields true.
	 */
	public static boolean isNetworkConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			return false;
		}

		return true;

	}

	/**
	 * 현재의 한국 시간값 string 으로 가져온다.
	 */
	public static String GetKSTdatetimeAsString() {
		// A new formatter is built per call because SimpleDateFormat is not thread-safe. The zone
		// is fixed at GMT+9 whatever the device's own zone.
		SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT, Locale.KOREA);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+9"));

		return sdf.format(new Date());
	}

	/**
	 * 현재의 한국 시간값 string 으로 가져온다.
	 */
	public static String GetKSTCreateAtAsString() {
		// Same clock as GetKSTdatetimeAsString, but as 14 digits with no separators.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss",
				Locale.KOREA);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+9"));

		return sdf.format(new Date());
	}

	/**
	 * 스트링날짜 값을 Date 로 변환한다
	 */
	public static Date StringDateToDate(String StrDate) {
		Date dateToReturn = null;

		// No zone is set here, so the string is read in the device's default zone; a GMT+9 string
		// parsed on a device elsewhere yields a different instant. A parse failure returns null.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				DATEFORMAT, Locale.KOREA);
		try {
			dateToReturn = dateFormat.parse(StrDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return dateToReturn;
	}

	/**
	 * Reformats by sharing a calendar. parse() fills originalDateFormat's calendar, the target
	 * adopts that calendar, and formatting its time turns the 'T' separator into a space. Both
	 * formatters use the default zone, so the clock fields are not shifted.
	 */
	public static String Convert2DBFormat(String origDateString) {
		String converteDateString = "";
		SimpleDateFormat originalDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss");
		SimpleDateFormat targetDateFormat = new SimpleDateFormat(DATEFORMAT);

		try {
			originalDateFormat.parse(origDateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		targetDateFormat.setCalendar(originalDateFormat.getCalendar());
		converteDateString = targetDateFormat.format(targetDateFormat
				.getCalendar().getTime());

		return converteDateString;
	}
	
	public static class CommonProgressDialog extends Dialog {
		private Context context;
		private double scaleFactor;

		
		
		public CommonProgressDialog(Context context, int theme) {
			super(context, theme);

			// setAttributes replaces the window attributes with these fresh params, which carry
			// only the dim-behind flag and a 40% dim.
			WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
			lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			lpWindow.dimAmount = 0.4f;
			getWindow().setAttributes(lpWindow);
			this.context = context;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(initLayout());
		}

		private View initLayout() {
			// Sizes are multiplied by this factor. For example, 0.5 gives a 329 px wide row, 10 px
			// top and bottom padding and a 50×50 spinner.
			scaleFactor = ApDisplaySetterForXHigh.getInverseOfScale(context);

			LinearLayout loadingLl = new LinearLayout(context);

			LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
					(int) (658 * scaleFactor), LinearLayout.LayoutParams.WRAP_CONTENT);
			loadingLl.setLayoutParams(rowParams);
			loadingLl.setPadding(0, (int) (20 * scaleFactor),
					0, (int) (20 * scaleFactor));
			loadingLl.setOrientation(LinearLayout.HORIZONTAL);
			loadingLl.setGravity(Gravity.CENTER);

			ProgressBar loadingBar = new ProgressBar(context, null,
					android.R.attr.progressBarStyleLarge);
			loadingBar.setLayoutParams(new ViewGroup.LayoutParams(
					(int) (100 * scaleFactor), (int) (100 * scaleFactor)));
			loadingLl.addView(loadingBar);

			return loadingLl;

		}

	}

	/**
	 * Falls back to the translucent no-title theme. If the context is an Activity whose window is
	 * fullscreen, the fullscreen variant is chosen instead. A non-Activity context makes the cast
	 * throw, and the swallowed exception leaves the default.
	 */
	public static int getDialogStyle(Context context) {
		int dialogStyle = android.R.style.Theme_Translucent_NoTitleBar;
		try {
			Activity activity = (Activity) context;
			int flg = activity.getWindow().getAttributes().flags;
			if ((flg & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
				dialogStyle = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
			}
		} catch (Exception e) {
		}
		return dialogStyle;

	}
	
	/**
	 * Tries three sources in order and returns the first that opens. First a drawable named
	 * without the extension ("icon.png" looks up "icon"), then the asset
	 * igaworks/liveops/res/icon.png, then the classpath resource
	 * com/igaworks/liveops/res/icon.png. A null or empty name returns null.
	 */
	public static Bitmap getImageResourceForLiveOps(Context context, String file){
		
		
		if(file != null && file.equals("") == false){
			Bitmap bm = null; 
			try{
				String resName = file;
				if (file.contains(".")) {
					resName = file.substring(0, file.lastIndexOf("."));
					LiveOpsLogger.logging(context, "LiveOps", "getImageResourceForLiveOps file name: " + file + " --> " + resName, Log.DEBUG, true);	
				}
				
				int iconId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
				// getIdentifier returns 0 for an unknown name, which falls through to the asset
				// lookup.
				if(iconId > 0){
					InputStream inputStream = context.getResources().openRawResource(iconId);
					bm = BitmapFactory.decodeStream(inputStream);
					if(inputStream != null)
					{
						try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}	
					return bm;
				}
			}catch(Exception e){
				
			}
			
			try{
				AssetManager assetmanager = context.getResources().getAssets();
				
				InputStream inputStream = assetmanager.open("igaworks/liveops/res/" + file);
				bm = BitmapFactory.decodeStream(inputStream);	
				if(inputStream != null)
				{
					inputStream.close();
				}	
				// A missing asset throws and moves on to the classpath. An asset that opens but
				// does not decode returns null here without trying the classpath.
				return bm;
			}catch(Exception e){
				
			}
			
			try {
				String path = "com/igaworks/liveops/res/" + file;
				// A missing classpath resource gives a null stream, which decodes to a null
				// bitmap.
				InputStream inputStream = context.getClassLoader().getResourceAsStream(path);
			    bm = BitmapFactory.decodeStream(inputStream);
				if(inputStream != null)
				{
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}	
				return bm;
			}catch(Exception e){
				
			}
			
			
		}				
		
		return null;
	}
	
	public static boolean checkIgawLiveOpsPushMessageLauncherActivity(Context context){
		boolean isExist = false;
		try {
			Intent intent = new Intent(context, IgawLiveOpsPushMessageLauncherActivity.class);
            // resolveActivityInfo returns null when the manifest does not declare the activity for
            // this package.
            isExist = intent.resolveActivityInfo(context.getPackageManager(), 0) != null;
			LiveOpsLogger.logging(context, "LiveOps", "IgawLiveOpsPushMessageLauncherActivity is declared in Manifest >> " + isExist, Log.DEBUG, true);
        } catch (Exception e) {
            Log.e("LiveOps", "checkIgawLiveOpsPushMessageLauncherActivity error:" + e.getMessage().toString());
            isExist = false;
        }
		
		return isExist;
	}
	
	public static boolean isForeground(Context context) {
		
		
        try {
			// Returns whatever LiveOpsReceiver last stored in its static flag.
			return LiveOpsReceiver.isAppForeground;            
        } catch (Exception e) {
        	Log.w("LiveOps", "Warning: " + e.getMessage());
        	return false;
        }
	}
	
	   /**
	    * True only when all four permissions are granted; any single denial or any exception gives
	    * false.
	    */
	   @TargetApi(Build.VERSION_CODES.M)
	    public static boolean CheckPermissionForCommonSDK(Context context){
	        try{
	            boolean canAccessInternet = LiveOpsUtils.checkSelfPermission(context, Manifest.permission.INTERNET);
	            boolean canAccessNetworkState = LiveOpsUtils.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE);
	            boolean canReadExternalStorage = LiveOpsUtils.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
	            boolean canWriteExternalStrorage = LiveOpsUtils.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	            
	             return (canAccessInternet && canAccessNetworkState && canReadExternalStorage && canWriteExternalStrorage);
	        }
	        catch(Exception e){
	            Log.e("IGAW_QA", "CheckPermissionForCommonSDK Error: " + e.getMessage());
	            return false;
	        }
	    }
	    
	    public static boolean checkSelfPermission(Context context, String permissionName){
	        try{
	            // From API 23 the runtime grant state is read from the Context. Older releases
	            // fall back to the install-time check in checkPermission.
	            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
	                boolean result = false;
	                try {
	                    int hasPermission = 0;
	                    
	                    hasPermission = context.checkSelfPermission(permissionName);
	                    
	                    if(hasPermission == PackageManager.PERMISSION_GRANTED){
	                        result = true;
	                    }
	                } catch (Exception e1) {
	                    e1.printStackTrace();
	                    IgawLogger.Logging(context, "IGAW_QA", "checkSelfPermission Error: " + e1.getMessage(), 0);
	                }
	                
	                return result;
	                    
	            }else{
	                return checkPermission(context, permissionName);
	            }
	        }
	        catch(Exception e){
	            e.printStackTrace();
	            IgawLogger.Logging(context, "IGAW_QA", "checkSelfPermission Error: " + e.getMessage(), 0);
	        }
	        return false;
	    }
	    
	    public static boolean checkPermission(Context context, String permissionName){
	        boolean result = false;
	        try{
	            PackageManager pm = context.getPackageManager();
	            // Asks the PackageManager about this app's own package name; any exception leaves
	            // the result false.
	            if(pm.checkPermission(permissionName, context.getPackageName()) == PackageManager.PERMISSION_GRANTED){
	                result = true;
	            }
	        }
	        catch(Exception e){
	            e.printStackTrace();
	        }
	        
	        return result;
	    }
	    
	    /**
	     * Blocking network call, so do not call it on the main thread; it returns null on any
	     * failure. The stream and connection are closed after a decode.
	     */
	    public static Bitmap getBitmapFromURL(String imageUrl) {
	        try {
	            URL url = new URL(imageUrl);
	            HttpURLConnection connection = (HttpURLConnection) url
	                    .openConnection();
	            connection.setDoInput(true);
	            connection.connect();
	            
	            InputStream input = connection.getInputStream();
	            
	            // A response body that is not an image decodes to null, and that null is returned
	            // as-is.
	            Bitmap myBitmap = BitmapFactory.decodeStream(input);
	            input.close();
	            connection.disconnect();
	            return myBitmap;
	            
	        } catch (IOException e) {
	            e.printStackTrace();
    		
	        }catch (Exception e) {
	            e.printStackTrace();
    		
	        }
	        return null;
	    }
	    
	    public static boolean isEmptyString(String s){
	    	// Whitespace is not trimmed, so " " counts as non-empty.
	    	return (s == null || s.length() == 0);
	    }
}
