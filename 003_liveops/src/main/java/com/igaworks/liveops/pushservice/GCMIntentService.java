/*
 * Handles incoming push message intents. onHandleIntent checks the stored local enable flag, drops
 * messages whose ck was already seen, records the message in PushMsgList, and then either forwards
 * the extras as explicit broadcasts to the app's own receivers or builds a notification.
 * generateNotification turns the extras into display options and decides whether anything is
 * shown. makeNotification then picks the style: plain before Jelly Bean, inbox when stacking, big
 * picture through a background thread, otherwise big text. All builders share the same launch
 * intent, large icon, color, sound and vibration setup, and the big picture thread falls back to
 * the big text builder on any failure.
 */
package com.igaworks.liveops.pushservice;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.igaworks.liveops.IgawLiveOps;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.dao.PushMsgList;
import com.igaworks.liveops.model.PushEventComparator;
import com.igaworks.liveops.model.PushMsgModel;
import com.igaworks.liveops.pushservice.compat.android8;
import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.liveops.utils.LiveOpsUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TargetApi only silences lint for API 26 calls; every use of the channel-aware builder still
 * checks SDK_INT at run time.
 */
@TargetApi(Build.VERSION_CODES.O)
public class GCMIntentService extends IntentService {
	public GCMIntentService() {
		// The name is given to IntentService's worker thread, which handles intents one at a time
		// in arrival order.
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			if(intent == null) { Log.d("LiveOps", "GCMIntentService: null intent"); return; }
			Bundle extras = intent.getExtras();
			// A missing bundle ends handling silently; the finally block still completes the
			// intent.
			if (extras == null) {
				return;
			}
			if (!extras.isEmpty()) { // has effect of unparcelling Bundle
				try {
					// When the stored flag is off, the message is not stored or shown, and the
					// else branch only reports the state.
					boolean isEnable = LiveOpsCommonDAO.getInstance().getLocalPushEnable(GCMIntentService.this);

					if (isEnable) {
						Bundle bundle = intent.getExtras();

						// ck identifies the message for tracking, for deduplication and for the
						// notification id. It may be absent, and "0" is treated like absent for
						// tracking and deduplication.
						String ck = bundle.getString("ck");
						String sub_ck = bundle.getString("sub_ck");
						Date date = new Date();
						String title = bundle.getString("title");
						// Missing title and msg become empty strings, so the later equals checks
						// and Html.fromHtml never see null.
						if(title == null) title = "";
						String msg = bundle.getString("msg");
						if(msg == null) msg = "";

						if(ck != null && !ck.equals("0")) {
							// Tracking is recorded before the duplicate checks, so a repeated ck
							// is still passed to setTrackingInfo even though the message is then
							// dropped.
							LiveOpsPushService.framework().setTrackingInfo(GCMIntentService.this, ck, sub_ck, date.getTime(), title, msg);
							try{
								ArrayList<String> pushMessageList = PushMsgList.getPushMsgList(GCMIntentService.this);
								if(pushMessageList!=null){
									// A ck already in the stored message preferences means this
									// message was handled before. Returning here still runs the
									// finally block, so the wakeful intent is completed.
									if(PushMsgList.getPushMsgSP(GCMIntentService.this).contains(ck)){
										Log.d("LiveOps", "CK exists. Skip adding to PushMsgList");
										return;
									}
								}
								// A second check compares against the last conversion ck kept by
								// PushMsgList; a match with either check ends handling.
								String lastCk = PushMsgList.getLastConversion();
								if(lastCk!=null&&lastCk.equals(ck)){
									Log.d("LiveOps", "CK exists in cache");
									return;
								}
							}catch(Exception e){
								// A failure in either duplicate check is only logged, and the
								// message is then processed as new.
								e.printStackTrace();
							}
						}

						// From here a missing ck is stored and used as "0", which makeNotification
						// parses to notification id 0.
						if (ck == null)
							ck = "0";

						// The message is added before display so that the stacking check in
						// makeNotification counts it. The first stored message gives a list size
						// of 1.
						PushMsgList.addPushMsg2List(GCMIntentService.this, ck, sub_ck, date.getTime(), title, msg);

						// The custom notification flag is a stored setting, read again for each
						// message.
						boolean isCustomNotification = LiveOpsCommonDAO.getInstance().getUseCustomNotificationFlag(GCMIntentService.this);

						if(isCustomNotification){
							Log.i("LiveOps", "IgawLiveOps.setCustomNotificationFlag api was called. Forward push message information.");

							// In custom notification mode the SDK posts nothing. The app's
							// receivers get the full extras minus the ck, sub_ck and sender id
							// keys, and build their own notification.
							Intent newIntent = new Intent("com.igaworks.liveops.gcm.intent.RECEIVE");
							newIntent.putExtras(bundle);
							newIntent.removeExtra("ck");
							newIntent.removeExtra("sub_ck");
							newIntent.removeExtra("com.igaworks.liveops.sender.id");
							sendImplicitBroadcast(this, newIntent);
						}else{
							generateNotification(GCMIntentService.this, bundle, ck, title, msg);
						}
					} else {
						Log.i("LiveOps", "GCMIntentService received GCM message but local enable = " + isEnable);
						// When local push is off, the message is dropped and the service state is
						// pushed to the server instead.
						LiveOpsPushService.enableService(GCMIntentService.this, isEnable, null);
						Thread.sleep(1000);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("LiveOps", "GCMIntentService >> onMessage() : error!");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("LiveOps", "GCMIntentService - onHandleIntent Error: " + e.getMessage());
		}catch (OutOfMemoryError Err){
			// An OutOfMemoryError is logged instead of ending the worker. Other Errors still
			// propagate after the finally block has run.
			Log.w("IGAW_QA", "OOM Error: " + Err.getMessage());
		}
		finally {
			try {
				// Runs on every exit from the try, including early returns and caught failures, so
				// the intent handed over by the receiver is completed; a failure here is only
				// logged.
				LiveOpsGCMBroadcastReceiver.completeWakefulIntent(intent);
			}catch(Exception e){
				e.printStackTrace();
				Log.d("LiveOps", "Skip completeWakefulIntent");
			}
		}
	}

	/**
	 * Sends one explicit copy of the intent to each receiver of this app that matches it. From
	 * API 26, implicit broadcasts are not delivered to manifest-declared receivers, so naming each
	 * component is what lets them receive it. If nothing matches, nothing is sent.
	 */
	private void sendImplicitBroadcast(Context ctxt, Intent i) {
		PackageManager pm = ctxt.getPackageManager();
		// Restricting the intent to this package limits the receiver query, and each copy below,
		// to this app's own components.
		i.setPackage(ctxt.getPackageName());
		List<ResolveInfo> matches = pm.queryBroadcastReceivers(i, 0);

		for (ResolveInfo resolveInfo : matches) {
			// Each match gets its own copy, so setting a component never changes the shared intent
			// used by the next iteration.
			Intent explicit = new Intent(i);
			ComponentName cn = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);

			explicit.setComponent(cn);
			ctxt.sendBroadcast(explicit);
		}
	}


	/**
	 * Background thread that fetches the bitmap at url_ and posts a big picture notification with
	 * the same options as the other builders. Any failure, including a null bitmap, falls back to
	 * createBigTextPushNotification with the same id, so the user still gets a text notification.
	 */
	class DownloadImageFromUrl extends Thread{

		private Context context_;
		private String url_;
		private int iconId_;
		private String title_;
		private String contentText_;
		/**
		 * Shown as the expanded title. An empty value falls back to the raw title_.
		 */
		private String bigPictureTitle_;
		/**
		 * Used both as the notify id and as the PendingIntent request code.
		 */
		private int notificationId;
		private boolean genSound;
		private boolean genVibe;

		private String deepLinkStr;
		private String deepLinkUrl;

		/**
		 * Passed straight to NotificationCompat setPriority and setVisibility; the values come
		 * from stored settings.
		 */
		private int priority;
		private int visibility;

		public DownloadImageFromUrl(Context context, String url, int iconId, String title, String contentText,
									String bigPictureTitle, int notificationId, boolean genSound, boolean genVibe,
									String deepLinkStr, String deepLinkUrl, String ck, int priority, int visibility){
			context_ = context;
			url_ = url;
			iconId_ = iconId;
			title_ = title;
			contentText_ = contentText;
			bigPictureTitle_ = bigPictureTitle;

			this.notificationId = notificationId;
			this.genSound = genSound;
			this.genVibe = genVibe;
			this.deepLinkStr = deepLinkStr;
			this.deepLinkUrl = deepLinkUrl;
			this.priority = priority;
			this.visibility = visibility;
		}

		public void run(){

			try {
				Bitmap bitmap = LiveOpsUtils.getBitmapFromURL(url_);
				// Turning a null bitmap into an exception routes it to the same catch as other
				// failures, which posts the big text version instead.
				if (bitmap == null) throw new java.io.IOException("image download failed");

				NotificationManager notificationManager = (NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE);
				// The channel is set up before the builder is created with its id, because from
				// API 26 a notification posted to a channel that does not exist is not shown.
				notificationManager = android8.initDefaultLiveOpsChannels(context_, notificationManager); // create channel

				NotificationCompat.Builder mBuilder;
				// If we are running on AndroidO
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					mBuilder = new NotificationCompat.Builder(context_, android8.LIVEOPS_NOTIFICATION_DEFAULT_CHANNEL);
				}else {
					mBuilder = new NotificationCompat.Builder(context_);
				}

				// Title and text go through Html.fromHtml, so simple HTML markup in the message is
				// shown as styled text.
				mBuilder.setSmallIcon(iconId_).setContentTitle(Html.fromHtml(title_)).setContentText(Html.fromHtml(contentText_)).setPriority(priority).setVisibility(visibility);
				mBuilder.setAutoCancel(true);

				NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
				bigPicStyle.bigPicture(bitmap);

				// makeNotification passes the message title here as well, so the else branch is
				// reached only when that title is empty. That branch sets the title without
				// Html.fromHtml.
				if(!bigPictureTitle_.equals("")) {
					bigPicStyle.setBigContentTitle(Html.fromHtml(bigPictureTitle_));
				}else{

					bigPicStyle.setBigContentTitle(title_);
				}

				bigPicStyle.setSummaryText(Html.fromHtml(contentText_));
				mBuilder.setStyle(bigPicStyle);

				Intent notificationIntent = null;
				// The SDK's launcher activity is used when the check reports it available;
				// otherwise the app's default launch intent opens.
				if(LiveOpsUtils.checkIgawLiveOpsPushMessageLauncherActivity(GCMIntentService.this.getApplicationContext())){
					notificationIntent = new Intent(context_, IgawLiveOpsPushMessageLauncherActivity.class);
				}else{
					notificationIntent = context_.getPackageManager().getLaunchIntentForPackage(context_.getPackageName());
				}

				if(!deepLinkStr.equals(""))
					notificationIntent.putExtra("com.igaworks.liveops.deepLink", deepLinkStr);

				if(!deepLinkUrl.equals(""))
					notificationIntent.putExtra("com.igaworks.liveops.deepLinkUrl", deepLinkUrl);

				// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target at the top
				// of the task and delivers the extras through onNewIntent, instead of stacking a
				// new copy.
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

				// The notification id doubles as the request code. FLAG_CANCEL_CURRENT drops any
				// earlier PendingIntent with that code, so a new message with the same id carries
				// its own deep link extras rather than the old ones.
				PendingIntent intent = PendingIntent.getActivity(context_, notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				mBuilder.setContentIntent(intent);

				// -1 means no brand color is set. Any other value is applied, and only on Lollipop
				// and above.
				int iconBackgroundColor = LiveOpsCommonDAO.getInstance().getNotificationIconBackgroundColor(context_);
				Bitmap largeIconBm = null;
				try{
					String largeIconImageName = LiveOpsCommonDAO.getInstance().getLargeIconName(context_);

					// An empty stored name means no large icon. A lookup failure is logged, and
					// the notification is posted without one.
					if(!largeIconImageName.equals("")){
						largeIconBm = LiveOpsUtils.getImageResourceForLiveOps(context_, largeIconImageName);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				if(largeIconBm != null){
					mBuilder.setLargeIcon(largeIconBm);
					LiveOpsLogger.logging(context_, "LiveOps", "Use largeIcon.", LiveOpsLogger.LOG_D,true);
				}
				if (iconBackgroundColor != -1) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						try{
							mBuilder.setColor(iconBackgroundColor);
							LiveOpsLogger.logging(context_, "LiveOps", "Use custom brand color. Color code: "+ Integer.toHexString(iconBackgroundColor), LiveOpsLogger.LOG_D,true);
						}catch(Exception err){
							Log.e("LiveOps", "android-suport-v4 issue: " + err.getMessage());
							err.printStackTrace();
						}
					}
				}

				Notification notification = mBuilder.build();
				// Flags and default sound and vibration are set on the built Notification rather
				// than through the builder. They only add bits, so the builder's settings are
				// kept.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;

				if (genSound) {
					notification.defaults |= Notification.DEFAULT_SOUND;
				}

				if (genVibe) {
					notification.defaults |= Notification.DEFAULT_VIBRATE;
				}

				notificationManager.notify(notificationId, notification);

			} catch(Exception e) {
				e.printStackTrace();
				// Fallback path: posts a big text notification with the same id, title, icon and
				// deep links.
				createBigTextPushNotification(context_, deepLinkUrl, deepLinkStr, title_, iconId_, contentText_, genSound, genVibe, notificationId, priority, visibility);
			}
		}

	}

	/**
	 * Turns the message extras into display options and decides whether anything is shown. Each
	 * boolean option defaults to true and is read with Boolean.parseBoolean. So "true" in any
	 * letter case enables it, and any other present value, such as "1" or "yes", disables it.
	 */
	private void generateNotification(Context context , Bundle bundle, String ck, String title, String msg){
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai = null;
		int iconId = 0;
		String img = "";
		boolean genWhileRun = true;
		boolean genVibe = true;
		boolean genSound = true;
		String deepLinkUrl = "";
		String deepLinkStr = null;

		// Priority, visibility and stacking come from stored SDK settings, not from the message.
		int pri = LiveOpsCommonDAO.getInstance().getPriorityNotiOption(context);
		int visibility = LiveOpsCommonDAO.getInstance().getVisibilityNotiOption(context);
		boolean useStacking = LiveOpsCommonDAO.getInstance().getUseStackingNotiOption(context);

		if(bundle != null){
			img = bundle.getString("img");
			if(img == null)
				img = "";

			String genWhileRunStr = bundle.getString("genWhileRun");
			if(genWhileRunStr != null)
				genWhileRun = Boolean.parseBoolean(genWhileRunStr);

			String genVibeStr = bundle.getString("genVibe");
			String genSoundStr = bundle.getString("genSound");

			if(genVibeStr!= null)
				genVibe = Boolean.parseBoolean(genVibeStr);

			if(genSoundStr!= null)
				genSound = Boolean.parseBoolean(genSoundStr);

			deepLinkUrl = bundle.getString("deepLinkUrl");
			if(deepLinkUrl == null)
				deepLinkUrl = "";

			deepLinkStr = bundle.getString("deepLink");
			if(deepLinkStr == null)
				deepLinkStr = "";

			// A deep link that parses as a JSON object is handed straight to the registered Unity
			// listener when the app is in the foreground. It is then cleared, so the notification
			// carries no deep link. A plain string, or JSON while the app is in the background,
			// stays on the notification intent. Parse failures are ignored and leave the string as
			// it was.
			if(!deepLinkStr.equals("")){
				try{
					JSONObject json = new JSONObject(deepLinkStr);

					if(PushServiceImpl.mLiveOpsJsonDeeplinkPayloadForUnity != null && json != null){
						boolean isOnForeground = LiveOpsUtils.isForeground(context);

						if (isOnForeground){
							LiveOpsLogger.logging(context, "LiveOps", " Return json payload from intent service >> "+ deepLinkStr, LiveOpsLogger.LOG_D, true);
							PushServiceImpl.mLiveOpsJsonDeeplinkPayloadForUnity.onPushReceived(deepLinkStr);
							deepLinkStr = "";
						}
					}
				}catch(JSONException e){

				}catch(Exception e){

				}
			}
		}

		try {
			ai = pm.getApplicationInfo(context.getPackageName(), 0);

			String notificationName = LiveOpsCommonDAO.getInstance().getNotificationIconName(context);

			// getIdentifier returns 0 when no drawable has the stored name, and that selects the
			// app's own icon. If the package lookup fails, iconId stays 0.
			iconId = context.getResources().getIdentifier(notificationName, "drawable", context.getPackageName());
			if(iconId > 0)
				LiveOpsLogger.logging(context, "LiveOps", "Custom notification icon.", LiveOpsLogger.LOG_I,true);
			else
				iconId = ai.icon;

		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// An empty title becomes the app label, or stays empty if the app info could not be read.
		if(title.equals(""))
			title = (String) ((ai != null) ? pm.getApplicationLabel(ai) : "");

		// genWhileRun false suppresses the notification while the app is in the foreground. The
		// message stays in PushMsgList and still counts toward later stacking.
		if(genWhileRun)
			makeNotification(context, title, msg, iconId, img, deepLinkUrl, deepLinkStr, genSound, genVibe, ck, pri, visibility, useStacking);
		else{
			boolean isOnForeground = LiveOpsUtils.isForeground(context);

			if (!isOnForeground)
				makeNotification(context, title, msg, iconId, img, deepLinkUrl, deepLinkStr, genSound, genVibe, ck, pri, visibility, useStacking);
		}
	}

	/**
	 * Chooses the notification style. The ck string becomes the notification id: "1234" gives
	 * 1234, while "0", a missing ck or a non-numeric value like "abc" all give 0, so such messages
	 * replace one another in the tray.
	 */
	private void makeNotification(Context context, String title, String msg, int iconId, String img, String deepLinkUrl, String deepLinkStr, boolean genSound, boolean genVibe, String ck, int pri, int visibility, boolean useStacking){

		try{
			int notificationId = 0;
			try{
				notificationId = Integer.parseInt((ck));
			}catch(Exception e){
				e.printStackTrace();
				notificationId = 0;
			}

			// The list already holds the current message, so stacking starts with the second
			// stored message: size 2 gives an inbox, and size 1 gives a single notification.
			ArrayList<String> list = PushMsgList.getPushMsgList(context);
			if (list.size() == 1)
				LiveOpsLogger.logging(context, "LiveOps", "PushMsgList size = " + list.size(), LiveOpsLogger.LOG_D, true);

			if(useStacking && list.size() > 1){
				makeInboxStyleNotification(context, title, msg, iconId, img, deepLinkUrl, deepLinkStr, genSound, genVibe, ck, pri, visibility, list);
			} else {
				// Below Jelly Bean no expanded style is used, so a plain notification is built
				// with the shared icon, color and intent setup.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager = android8.initDefaultLiveOpsChannels(context, notificationManager); // create channel

					NotificationCompat.Builder mNotificationCompat;
					// If we are running on AndroidO
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						mNotificationCompat = new NotificationCompat.Builder(context,
								android8.LIVEOPS_NOTIFICATION_DEFAULT_CHANNEL);
					}else {
						mNotificationCompat = new NotificationCompat.Builder(context);
					}
					mNotificationCompat.setContentTitle(Html.fromHtml(title))
									   .setContentText(Html.fromHtml(msg))
									   .setSmallIcon(iconId)
									   .setVisibility(visibility)
									   .setPriority(pri)
									   .setAutoCancel(true);

					int iconBackgroundColor = LiveOpsCommonDAO.getInstance().getNotificationIconBackgroundColor(context);

					Bitmap largeIconBm = null;
					try{
						String largeIconImageName = LiveOpsCommonDAO.getInstance().getLargeIconName(context);

						if(!largeIconImageName.equals("")){
							largeIconBm = LiveOpsUtils.getImageResourceForLiveOps(context, largeIconImageName);
						}
					}catch(Exception e){
						e.printStackTrace();
					}

					if(largeIconBm != null) {
						mNotificationCompat.setLargeIcon(largeIconBm);
						LiveOpsLogger.logging(context, "LiveOps", "Use largeIcon.", LiveOpsLogger.LOG_D, true);
					}
					if (iconBackgroundColor != -1) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							try{
								mNotificationCompat.setColor(iconBackgroundColor);
								LiveOpsLogger.logging(context, "LiveOps", "Use custom brand color. Color code: "+ Integer.toHexString(iconBackgroundColor), LiveOpsLogger.LOG_D, true);
							}catch(Exception err){
								Log.e("LiveOps", "android-suport-v4 issue: " + err.getMessage());
								err.printStackTrace();
							}
						}
					}



					Intent notificationIntent = null;
					if(LiveOpsUtils.checkIgawLiveOpsPushMessageLauncherActivity(GCMIntentService.this.getApplicationContext())){
						notificationIntent = new Intent(this, IgawLiveOpsPushMessageLauncherActivity.class);

					}else{
						notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

					}
					if(!deepLinkStr.equals(""))
						notificationIntent.putExtra("com.igaworks.liveops.deepLink", deepLinkStr);

					if(!deepLinkUrl.equals(""))
						notificationIntent.putExtra("com.igaworks.liveops.deepLinkUrl", deepLinkUrl);

					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					PendingIntent intent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					mNotificationCompat.setContentIntent(intent);

					Notification notification = mNotificationCompat.build();
					notification.flags |= Notification.FLAG_AUTO_CANCEL;

					if (genSound) {
						notification.defaults |= Notification.DEFAULT_SOUND;
					}

					if (genVibe) {
						notification.defaults |= Notification.DEFAULT_VIBRATE;
					}

					notificationManager.notify(notificationId, notification);
				} else {
					// With no image URL the big text style is used directly. Otherwise a daemon
					// thread fetches the image and posts the notification later, so this method
					// returns before the notification appears.
					if(img.equals("")){
						createBigTextPushNotification(context, deepLinkUrl, deepLinkStr, title, iconId, msg, genSound, genVibe, notificationId, pri, visibility);
					}else{
						try{
							// The message title is passed a second time, as the big picture title.
							WeakReference<Thread> threadW = new WeakReference<Thread>(new DownloadImageFromUrl(context, img, iconId, title, msg, title, notificationId, genSound, genVibe, deepLinkStr, deepLinkUrl, ck, pri, visibility));

							threadW.get().setDaemon(true);
							threadW.get().start();
						}catch(Exception e){
							Log.e("LiveOps", "IGAWORKS_LiveOps >> GCMIntentService >> BigPicturePushNotifcation: ASPushService.BIG_PICTURE_STYLE >> Thread Error:" + e.getMessage());
							// If the thread cannot be created or started, the big text
							// notification is posted at once.
							createBigTextPushNotification(context, deepLinkUrl, deepLinkStr, title, iconId, msg, genSound, genVibe, notificationId, pri, visibility);
						}
					}
				}
			}

		}catch (Exception e) {
			e.printStackTrace();
			Log.e("LiveOps", "makeNotification Error: " + e.getMessage().toString());
		}
	}

	/**
	 * Shared by makeNotification and by the image thread's fallback. The full msg appears in the
	 * expanded view, while the collapsed view shows a single line of it.
	 */
	void createBigTextPushNotification(Context context, String deepLinkUrl, String deepLinkStr, String title, int iconId, String msg,
									   boolean genSound, boolean genVibe, int notificationId, int priority, int visibility) {
		try {

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager = android8.initDefaultLiveOpsChannels(context, notificationManager); // create channel

			Intent notificationIntent = null;
			if(LiveOpsUtils.checkIgawLiveOpsPushMessageLauncherActivity(GCMIntentService.this.getApplicationContext())){
				notificationIntent = new Intent(this, IgawLiveOpsPushMessageLauncherActivity.class);
			}else{
				notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			}

			if (!deepLinkStr.equals(""))
				notificationIntent.putExtra("com.igaworks.liveops.deepLink", deepLinkStr);

			if (!deepLinkUrl.equals(""))
				notificationIntent.putExtra("com.igaworks.liveops.deepLinkUrl", deepLinkUrl);

			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// Same request code and flag as the other builders, so this replaces the intent of any
			// earlier notification with the same id.
			PendingIntent intent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			NotificationCompat.Builder mBuilder;
			// If we are running on AndroidO
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				mBuilder = new NotificationCompat.Builder(context,
						android8.LIVEOPS_NOTIFICATION_DEFAULT_CHANNEL);
			} else {
				mBuilder = new NotificationCompat.Builder(context);
			}
			mBuilder.setContentTitle(Html.fromHtml(title)).setSmallIcon(iconId)
					.setContentText(Html.fromHtml(msg)).setAutoCancel(true)
					.setPriority(priority).setVisibility(visibility)
					.setContentIntent(intent);

			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(msg));

			mBuilder.setStyle(bigTextStyle);

			int iconBackgroundColor = LiveOpsCommonDAO.getInstance().getNotificationIconBackgroundColor(context);

			Bitmap largeIconBm = null;
			try{
				String largeIconImageName = LiveOpsCommonDAO.getInstance().getLargeIconName(context);

				if(!largeIconImageName.equals("")){
					largeIconBm = LiveOpsUtils.getImageResourceForLiveOps(context, largeIconImageName);
				}
			}catch(Exception e){
				e.printStackTrace();
			}

			if(largeIconBm != null) {
				mBuilder.setLargeIcon(largeIconBm);
				LiveOpsLogger.logging(context, "LiveOps", "Use largeIcon.", LiveOpsLogger.LOG_D, true);
			}
			if (iconBackgroundColor != -1) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					try{
						mBuilder.setColor(iconBackgroundColor);
						LiveOpsLogger.logging(context, "LiveOps", "Use custom brand color. Color code: "+ Integer.toHexString(iconBackgroundColor), LiveOpsLogger.LOG_D, true);
					}catch(Exception err){
						Log.e("LiveOps", "android-suport-v4 issue: " + err.getMessage());
						err.printStackTrace();
					}
				}
			}

			Notification notification = mBuilder.build();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			if (genSound) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}

			if (genVibe) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}

			notificationManager.notify(notificationId, notification);

		} catch(Exception e) {
			e.printStackTrace();
			Log.e("LiveOps", "bigText: Error " + e.getMessage().toString());

		}

	}

    /**
     * Posts one summary notification covering the stored messages. It is reached only when
     * stacking is on and more than one message is stored.
     */
    private void makeInboxStyleNotification(Context context, String title, String msg, int iconId, String img, String deepLinkUrl, String deepLinkStr,
            boolean genSound, boolean genVibe, String ck, int pri, int visibility, ArrayList<String> pushMsgList) {
        try {

            int notificationId = 0;
            try {
                notificationId = Integer.parseInt((ck));
            } catch (Exception e) {
                e.printStackTrace();
                notificationId = 0;
            }

            // Stored entries that fail to parse are dropped, so the inbox can list fewer messages
            // than the stored list.
            ArrayList<PushMsgModel> pushList = convert2Model(pushMsgList);

            // PushEventComparator sets the order before lines are added, so it decides which
            // entries fit within the line limit below.
            Collections.sort(pushList, new PushEventComparator());

            try {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Every notification this app has posted is cancelled first, so earlier single
                // messages disappear and only the new summary remains. A failure here is logged,
                // and posting continues.
                notificationManager.cancelAll();

            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // Stored stacking texts override the message's own. An empty or missing StackingTitle
            // falls back to the message title, and the expanded title prefers bigContentTitle,
            // then StackingTitle, then title.
            boolean useTitleForStacking = LiveOpsCommonDAO.getInstance().getTitleForStackingOption(context);

            String StackingTitle = LiveOpsCommonDAO.getInstance().getStackingContenTitle(context);
            String StackingMsg = LiveOpsCommonDAO.getInstance().getStackingContenText(context);

            String bigContentTitle = LiveOpsCommonDAO.getInstance().getStackingBigContentTitle(context);
            String StatckingSummaryText = LiveOpsCommonDAO.getInstance().getStackingBigContentSummaryText(context);

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager = android8.initDefaultLiveOpsChannels(context, notificationManager); // create channel

            Intent notificationIntent = null;
            if(LiveOpsUtils.checkIgawLiveOpsPushMessageLauncherActivity(GCMIntentService.this.getApplicationContext())){
                notificationIntent = new Intent(this, IgawLiveOpsPushMessageLauncherActivity.class);
            }else{
                notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            }

            if (!deepLinkStr.equals(""))
                notificationIntent.putExtra("com.igaworks.liveops.deepLink", deepLinkStr);

            if (!deepLinkUrl.equals(""))
                notificationIntent.putExtra("com.igaworks.liveops.deepLinkUrl", deepLinkUrl);

            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent intent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder mBuilder;
			// If we are running on AndroidO
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				mBuilder = new NotificationCompat.Builder(context,
						android8.LIVEOPS_NOTIFICATION_DEFAULT_CHANNEL);
			} else {
				mBuilder = new NotificationCompat.Builder(context);
			}
			mBuilder.setSmallIcon(iconId).setAutoCancel(true)
					.setPriority(pri).setVisibility(visibility)
					.setContentIntent(intent);


			if (StackingTitle != null && !StackingTitle.equals("")) {
				mBuilder.setContentTitle(Html.fromHtml(StackingTitle));
			} else {
				mBuilder.setContentTitle(Html.fromHtml(title));
			}
			if (StackingMsg != null && !StackingMsg.equals("")) {
				mBuilder.setContentText(Html.fromHtml(StackingMsg));
			} else {
				mBuilder.setContentText(Html.fromHtml(msg));
			}

			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

			if (bigContentTitle != null && !bigContentTitle.equals("")) {
				inboxStyle.setBigContentTitle(Html.fromHtml(bigContentTitle));
			} else if (StackingTitle != null && !StackingTitle.equals("")) {
				inboxStyle.setBigContentTitle(Html.fromHtml(StackingTitle));
			} else {
				inboxStyle.setBigContentTitle(Html.fromHtml(title));
			}
            // The break is checked after addLine, so up to six lines are added. With ten entries,
            // lines for i from 0 through 5 are added, and i=5 then breaks.
            for (int i = 0; i < pushList.size(); i++) {
                if (useTitleForStacking) {
                    inboxStyle.addLine(Html.fromHtml(pushList.get(i).getTitle()));
                } else {
                    inboxStyle.addLine(Html.fromHtml(pushList.get(i).getMsg()));
                }
                if (i > 4) {
                    break;
                }
            }

            // The summary line is shown only when a non-empty text is stored.
            if (!StatckingSummaryText.equals("")) {
                inboxStyle.setSummaryText(Html.fromHtml(StatckingSummaryText));
            }
            mBuilder.setStyle(inboxStyle);

            int iconBackgroundColor = LiveOpsCommonDAO.getInstance().getNotificationIconBackgroundColor(context);

            Bitmap largeIconBm = null;
            try{
                String largeIconImageName = LiveOpsCommonDAO.getInstance().getLargeIconName(context);

                if(!largeIconImageName.equals("")){
                    largeIconBm = LiveOpsUtils.getImageResourceForLiveOps(context, largeIconImageName);
                }
            }catch(Exception e){
                e.printStackTrace();
            }

            if(largeIconBm != null) {
                mBuilder.setLargeIcon(largeIconBm);
                LiveOpsLogger.logging(context, "LiveOps", "Use largeIcon.", LiveOpsLogger.LOG_D, true);
            }
            if (iconBackgroundColor != -1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try{
                        mBuilder.setColor(iconBackgroundColor);
                        LiveOpsLogger.logging(context, "LiveOps", "Use custom brand color. Color code: "+ Integer.toHexString(iconBackgroundColor), LiveOpsLogger.LOG_D, true);
                    }catch(Exception err){
                        Log.e("LiveOps", "android-suport-v4 issue: " + err.getMessage());
                        err.printStackTrace();
                    }
                }
            }

            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            if (genSound) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }

            if (genVibe) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }

            // Posted under the current message's id, parsed from ck the same way as in
            // makeNotification.
            notificationManager.notify(notificationId, notification);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LiveOps", "makeInboxStyleNotification" + e.getMessage().toString());
        }
    }

    /**
     * Parses each stored JSON entry into a PushMsgModel from its title, msg, receive_time and ck
     * keys. An entry that is missing a key or fails to parse is logged and skipped, and an empty
     * input list gives an empty result.
     */
    private ArrayList<PushMsgModel> convert2Model(ArrayList<String> pushMsgList) {
        ArrayList<PushMsgModel> result = new ArrayList<PushMsgModel>();

        for (String msg : pushMsgList) {
            try {

                JSONObject event = new JSONObject(msg);
                String title = event.getString("title");
                String content = event.getString("msg");
                long receive_time = event.getLong("receive_time");
                int ck = event.getInt("ck");

                PushMsgModel gcmEvent = new PushMsgModel(ck, title, content, receive_time);
                result.add(gcmEvent);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return result;
    }

}
