/*
 * Turns a scheduled client-push broadcast into a system notification. onReceive checks the
 * "alwaysIsShown" extra and whether the app is in the foreground. makeNotifcation then reads the
 * "style" and "eventId" extras and calls the matching LiveOpsClientPushCommonUtilities builder.
 * The big-picture style downloads its image on a daemon DownloadImageFromUrl thread, which posts
 * the notification itself. If that download or thread fails, a big-text notification is posted
 * under the same ID.
 */
package com.igaworks.liveops.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.liveops.utils.LiveOpsUtils;

import java.lang.ref.WeakReference;

public class LiveOpsReceiver extends BroadcastReceiver {
	public static boolean isAppForeground = false;

	public void onReceive(Context context, Intent intent) {
		try {
			boolean isAlwaysShown = intent.getBooleanExtra("alwaysIsShown", false);
			boolean isOnForeground = LiveOpsUtils.isForeground(context) ;
			
			LiveOpsLogger.logging(context, "IgawLiveOps", "LiveOpsReceiver onReceive >> alwaysIsShown " + isAlwaysShown + " -isOnForeground: " + isOnForeground, LiveOpsLogger.LOG_I, false);
			 
			// With alwaysIsShown the notification is posted even in the foreground. Otherwise it
			// is posted only while the app is in the background, and a foreground delivery is
			// silently dropped.
			if(isAlwaysShown){
				makeNotifcation(context, intent);
			}else{			
				if(!isOnForeground){
					makeNotifcation(context, intent);
				}
			}		
			
		}catch (Exception e) {
			e.printStackTrace();
			Log.e("LiveOps", "LiveOpsReceiver >> onReceive() Error: " + e.getMessage());
		}		
	}

	private void makeNotifcation(Context context, Intent intent){
		// The eventId doubles as the notification ID, so a later notification with the same
		// eventId replaces the earlier one. A missing extra falls back to 0.
		int notificationId = intent.getIntExtra("eventId", 0);

		int style = intent.getIntExtra("style", 0);

		String contentText = intent.getStringExtra("contentText");

		String bigContentTitle = null;
		String bigText = null;
		String summaryText = null;

		// An unknown style code reaches the default branch, and no notification is shown.
		switch(style){

			case LiveOpsPushService.NORMAL_STYLE:

				LiveOpsClientPushCommonUtilities.generateBasicNotification(context, contentText, notificationId);

				break;

			case  LiveOpsPushService.BIG_TEXT_STYLE:

				bigContentTitle = intent.getStringExtra("bigContentTitle");
				bigText = intent.getStringExtra("bigText");
				summaryText = intent.getStringExtra("summaryText");

				LiveOpsClientPushCommonUtilities.generateBigTextStyleNotification(context, contentText, bigContentTitle, bigText, summaryText, notificationId);

				break;

			case LiveOpsPushService.BIG_PICTURE_STYLE:
				bigContentTitle = intent.getStringExtra("bigContentTitle");
				summaryText = intent.getStringExtra("summaryText");
				String bigPictureUrl = intent.getStringExtra("bigPictureUrl");

				try{

					WeakReference<Thread> wrf = null;

					// The download runs off the receiver's thread, and the thread posts the
					// notification when it finishes. onReceive therefore returns before the image
					// is fetched.
					Thread asyncThread = new DownloadImageFromUrl(context
							, bigPictureUrl
							, contentText
							, bigContentTitle
							, summaryText
							, notificationId);

					wrf = new WeakReference<Thread>(asyncThread);
					wrf.get().setDaemon(true);
					wrf.get().start();

				}catch(Exception e){

					Log.e("LiveOps","IGAWORKS_LiveOps >> LiveOpsReceiver: LiveOpsPushService.BIG_PICTURE_STYLE >> Thread Error:" + e.getMessage()) ;

					// If the thread cannot be created or started, the same content is shown as big
					// text, with contentText reused as the expanded text and an empty summary.
					LiveOpsClientPushCommonUtilities.generateBigTextStyleNotification(context, contentText, bigContentTitle, contentText, "", notificationId);

				}

				break;

			default:
				break;
		}

	}

    /**
     * Holds everything needed to build the big-picture notification, so the worker thread can post
     * it without going back to the intent.
     */
    class DownloadImageFromUrl extends Thread{
        private Context context_;
        private String url_;
        private String contentText_;
        private String bigContentTitle_;
        private String summaryText_;
        private int eventId_;

        public DownloadImageFromUrl(Context context, String url, String contentText, String bigContentTitle, String summaryText, int eventId){
            this.context_ = context;
            this.url_ = url;
            this.contentText_ = contentText;
            this.bigContentTitle_ = bigContentTitle;
            this.summaryText_ = summaryText;
            this.eventId_ = eventId;
        }

        @Override
        public void run() {
            Bitmap bmpImg = null;

            try{
                bmpImg = LiveOpsUtils.getBitmapFromURL(url_);
                int bmpHeight = bmpImg.getHeight();
                int bmpWidth = bmpImg.getWidth();

                // scale the picture to a height of 256 pixels
                float factor = (float) 256 / (float) bmpHeight;
                Matrix m = new Matrix();
                m.postScale(factor, factor);
                bmpImg = Bitmap.createBitmap(bmpImg, 0, 0, bmpWidth, bmpHeight, m, true);

                LiveOpsClientPushCommonUtilities.generateBigPictureStyleNotification(context_, contentText_, bmpImg, bigContentTitle_, summaryText_, eventId_);
            }catch(Exception e){
                // Any failure falls back to a big-text notification with the same eventId,
                // including a null bitmap or a failed scale. In this fallback summaryText_ is
                // passed as the big text and the summary is empty.
                LiveOpsClientPushCommonUtilities.generateBigTextStyleNotification(context_, contentText_, bigContentTitle_, summaryText_, "", eventId_);
            }
        }
    }
}
