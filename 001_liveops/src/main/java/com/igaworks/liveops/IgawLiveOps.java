package com.igaworks.liveops;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.dao.CommonDAO;
import com.igaworks.liveops.livepopup.LiveOpsDeepLinkEventListener;
import com.igaworks.liveops.livepopup.LiveOpsPopupResourceEventListener;
import com.igaworks.liveops.livepopup.PopUpHandler;
import com.igaworks.liveops.net.LiveOpsNetConfiguration;
import com.igaworks.liveops.pushservice.LiveOpsNotificationCallback;
import com.igaworks.liveops.pushservice.LiveOpsPushService;
import com.igaworks.liveops.pushservice.RegistrationIdEventListener;
import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.liveops.utils.LiveOpsUtils;

import java.math.BigDecimal;

public class IgawLiveOps {

	public static final String TAG = "LiveOps";
	public final static String LIVEOPS_DEEPLINK_URL_KEY = "com.igaworks.liveops.deepLinkUrl";
	public final static String LIVEOPS_DEEPLINK_JSON_KEY = "com.igaworks.liveops.deepLink";

	/**
	 * Failures from push initialization are printed and swallowed, so the version line is still
	 * logged and the caller never sees an exception.
	 */
	public static void initialize(Context context) {
		try {
			LiveOpsPushService.initialize(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Port 9000 is the only value treated as staging; any other BACKEND_PORT is reported as
		// live in the version log line.
		boolean IS_LIVE = LiveOpsNetConfiguration.BACKEND_PORT == 9000? false : true;
		Log.i(TAG, "Version: " + IgawLiveOpsUpdateLog.getVersion() + " >> Native Android SDK: " + LiveOpsNetConfiguration.IS_NATIVE_ANDROID_SDK + (IS_LIVE?" >> Live":" >> Staging"));
	}

	/**
	 * 
	 * @param context
	 * @param customer_senderIDs - GCM sender IDs.
	 * Passing them here enables the multiple GCM senders feature.
	 */
	public static void initialize(Context context, String customer_senderIDs) {
		
		try {
			// A null or empty sender ID string falls back to the single-argument push
			// initialization, so passing "" behaves exactly like initialize(context).
			if(customer_senderIDs == null || customer_senderIDs.equals("")){
				LiveOpsPushService.initialize(context);
			}else{
				LiveOpsPushService.initialize(context, customer_senderIDs);
				LiveOpsLogger.logging(context, TAG, "Multiple GCM senders feature is used.", LiveOpsLogger.LOG_I, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		boolean IS_LIVE = LiveOpsNetConfiguration.BACKEND_PORT == 9000? false : true;
		Log.i(TAG, "Version: " + IgawLiveOpsUpdateLog.getVersion() + " >> Native Android SDK: " + LiveOpsNetConfiguration.IS_NATIVE_ANDROID_SDK + (IS_LIVE?" >> Live":" >> Staging"));
	}
 

	/**
	 * Does nothing while offline; no login, push resume or targeting upload is attempted and
	 * nothing is queued for later.
	 */
	public static void resume(final Context context) {
		
		try {
			if(LiveOpsUtils.isNetworkConnected(context)) {
				String usn = CommonDAO.getInstance().getUserId(context);
				// A login is only started when a stored user id exists and no LiveOpsUser is
				// loaded yet, so repeated resumes do not log in again.
				if(!usn.isEmpty()){
					if(LiveOpsUser.getLiveOpsUser() == null)
						LiveOpsUser.login(context, usn);
				}
				LiveOpsPushService.resume(context);
				// 유저 타겟터스 저장
				saveTargetData(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	 
	/**
	 * Runs the upload on a new plain thread so the network work stays off the caller's thread;
	 * each call starts another thread.
	 */
	private static void saveTargetData(final Context context) {
		try {
			if(LiveOpsUtils.isNetworkConnected(context)) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						LiveOpsUser.saveTargetData(context);
					}
				}).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
 

	/**
	 * 사용자가 지정한 타겟 정보를 추가하는 함수이다.<br>
	 * String type으로 저장이 된다.
	 * 
	 * @param key  정보 키 값(사용자가 지정함)
	 * @param value 데이터 밸류 값
	 */
	public static void setTargetingData(Context context, String key, String value) {
		try {
			// Empty or null keys are ignored, and for this String overload a null value is ignored
			// too; the other overloads take primitives and so cannot be null.
			if (!(key == null || key.equals("")) && value != null) {
				// The value is written to storage first, so it is kept even when no user is
				// loaded; the in-memory user is only updated if one exists.
				LiveOpsUser.setTargetData2SP(context, key, value);
				if (LiveOpsUser.getLiveOpsUser() != null)
					LiveOpsUser.getLiveOpsUser().put(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *  사용자가 지정한 타겟 정보를 추가하는 함수이다.<br>
	 * int type으로 저장이 된다.
	 * 
	 * @param key 정보 키 값(사용자가 지정함)
	 * @param value 데이터 밸류 값
	 */
	public static void setTargetingData(Context context, String key, int value) {
		try {
			if (!(key == null || key.equals(""))) {
				LiveOpsUser.setTargetData2SP(context, key, value);
				if (LiveOpsUser.getLiveOpsUser() != null)
					LiveOpsUser.getLiveOpsUser().put(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 사용자가 지정한 타겟 정보를 추가하는 함수이다.<br>
	 * long type으로 저장이 된다.
	 * 
	 * @param key 정보 키 값(사용자가 지정함)
	 * @param value 데이터 밸류 값
	 */
	public static void setTargetingData(Context context, String key, long value) {
		try {
			if (!(key == null || key.equals(""))) {
				LiveOpsUser.setTargetData2SP(context, key, value);
				if (LiveOpsUser.getLiveOpsUser() != null)
					LiveOpsUser.getLiveOpsUser().put(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 사용자가 지정한 타겟 정보를 추가하는 함수이다.<br>
	 * float type으로 저장이 된다.(정밀도 이슈로 float값은 double로 저장한다.)
	 * 
	 * @param key 정보 키 값(사용자가 지정함)
	 * @param value 데이터 밸류 값
	 */
	public static void setTargetingData(Context context, String key, float value) {
		try {
			if (!(key == null || key.equals(""))) {

				LiveOpsUser.setTargetData2SP(context, key, value);
				// Going through String.valueOf keeps the decimal form the float prints as: 0.1f
				// becomes 0.1, whereas a plain widening cast gives 0.10000000149011612.
				double data = new BigDecimal(String.valueOf(value))
						.doubleValue();
				if (LiveOpsUser.getLiveOpsUser() != null)
					LiveOpsUser.getLiveOpsUser().put(key, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 사용자가 지정한 타겟 정보를 추가하는 함수이다.<br>
	 * boolean type으로 저장이 된다.
	 * 
	 * @param key 정보 키 값(사용자가 지정함)
	 * @param value 데이터 밸류 값
	 */
	public static void setTargetingData(Context context, String key, boolean value) {
		try {
			if (!(key == null || key.equals(""))) {
				LiveOpsUser.setTargetData2SP(context, key, value);
				if (LiveOpsUser.getLiveOpsUser() != null)
					LiveOpsUser.getLiveOpsUser().put(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 사용자의 푸시 수신 여부를 설정한다
	 * 
	 * @param context
	 * @param enable
	 */
	public static void enableService(final Context context, boolean enable) {
		try {
			// Offline calls are dropped, so the enable or disable request is lost rather than
			// deferred.
			if(LiveOpsUtils.isNetworkConnected(context)) {
				// The push service is only called when the requested state differs from the stored
				// flag, so repeated calls with the same value make no request.
				boolean isGCMEnable = CommonDAO.getInstance().getIsGcmPushEnable(context);
				LiveOpsLogger.logging(context, TAG, "isGCMEnable = " + isGCMEnable, LiveOpsLogger.LOG_I, true);
				if(isGCMEnable != enable) {
					LiveOpsPushService.enableService(context, enable);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param ctx
	 * @param pushEventID The pushEventId that you want to cancel.
	 */
	public static void cancelClientPushEvent(Context ctx, int pushEventID) {
		try {
			LiveOpsPushService.cancelClientPushEvent(ctx, pushEventID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setNormalClientPushEvent(Context ctx, long pushShowingGapInTimeToST, String contextText, int pushEventID, boolean isRepeat) {
		try {
			LiveOpsPushService.setNormalClientPushEvent(ctx, pushShowingGapInTimeToST, contextText, pushEventID, isRepeat);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * @param ctx
	 * @param contextText                   gets push message.
	 * @param bigContentTitle               gets big content title in the extended view.
	 * @param summaryText                   gets summary text in the extended view.
	 * @param pushEventID                   identify your push event.
	 */
	public static void setBigTextClientPushEvent(Context ctx, long pushShowingGapInTimeToST, String contextText, String bigContentTitle, String bigText, String summaryText, int pushEventID, boolean isRepeat) {
		try {
			LiveOpsPushService.setBigTextClientPushEvent(ctx, pushShowingGapInTimeToST, contextText, bigContentTitle, bigText, summaryText, pushEventID, isRepeat);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * @param ctx
	 * @param contextText                   gets push message.
	 * @param bigContentTitle               gets big content title in the extended view.
	 * @param summaryText                   gets summary text in the extended view.
	 * @param bigPictureUrl                 gets big picture URL to show image in the extended view.
	 * @param pushEventID                   identify your push event.
	 */
	public static void setBigPictureClientPushEvent(Context ctx, long pushShowingGapInTimeToST, String contextText, String bigContentTitle, String summaryText, String bigPictureUrl, int pushEventID, boolean isRepeat) {
		try {
			LiveOpsPushService.setBigPictureClientPushEvent(ctx, pushShowingGapInTimeToST, contextText, bigContentTitle, summaryText, bigPictureUrl, pushEventID, isRepeat);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Deprecated
	public static void setLiveOpsNotificationCallback(LiveOpsNotificationCallback callback) {
		try {
			LiveOpsPushService.setLiveOpsNotificationCallback(callback);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 전달받은 Intent를 LiveOpsPushService에 넘겨 처리한다.
	 */
	public static void onNewIntent(Context ctx, Intent intent) {
		try {
			LiveOpsPushService.onNewIntent(ctx, intent);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * notification에 사용할 아이콘 이미지 파일명을 지정한다.
	 * 
	 * @param iconName
	 *            : /res/drawable/ 아래의 이미지 파일명을 지정한다.
	 */
	public static void setNotificationIconName(Context context,  String iconName) {
		
		try {
			CommonDAO.getInstance().setNotificationIconName(context, iconName);
			LiveOpsLogger.logging(context, TAG, "Notification icon image is set to /res/drawable/" + iconName, LiveOpsLogger.LOG_I);
		} catch(Exception e) {
			e.printStackTrace();
		} 
	}
	
	
	/**
	 * 사용자의 현재 조건에 맞는 팝업을 확인하여 노출 시킨다
	 * 
	 * @param activity
	 */
	public static void showPopUp(Activity activity, String spaceKey, LiveOpsDeepLinkEventListener deepLinkEventListener) {
		
		try {
			if(LiveOpsUtils.isNetworkConnected(activity)) {
				// Same lazy login as in resume, done before the campaign check so the popup query
				// can run for a known user.
				String usn = CommonDAO.getInstance().getUserId(activity);
				if(!usn.isEmpty()){
					if(LiveOpsUser.getLiveOpsUser() == null)
						LiveOpsUser.login(activity, usn);
				}
				PopUpHandler.checkAvailableCampaign(activity, spaceKey, deepLinkEventListener);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void requestPopupResource(Context context , final LiveOpsPopupResourceEventListener listener) {
		
		try{
			if(LiveOpsUtils.isNetworkConnected(context)) {
				LiveOpsUser.getPopUps(context, listener);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Set to true if you want to handle your notifications yourself; the SDK will then not generate notifications.
	 * @param context
	 * @param notificationFlag
	 */
	public static void setCustomNotificationFlag(Context context, boolean notificationFlag) {
		
		// Unlike the other entry points, this call is not wrapped in try/catch, so an exception
		// from CommonDAO reaches the caller.
		CommonDAO.getInstance().setUseCustomNotificationFlag(context, notificationFlag);
		
		if(notificationFlag)
			Log.i(TAG, "You set custom Notification Flag to true. LiveOps SDK will not generate notification. You have to do it yourself.");
		else
			Log.i(TAG, "You set custom Notification Flag to false. LiveOps SDK will generate notification for you.");
	}
	
	/**
	 * RegistrationIdEventListener is used to acquire the Registration ID of each Push service.
	 * 
	 * @param registrationIdEventListener
	 */
	public static void setRegistrationIdEventListener(RegistrationIdEventListener registrationIdEventListener)  {
		
		try {
			LiveOpsPushService.setRegistrationIdEventListener(registrationIdEventListener);
		} catch(Exception e) {
			e.printStackTrace();
		} 
		
	}
	
}
