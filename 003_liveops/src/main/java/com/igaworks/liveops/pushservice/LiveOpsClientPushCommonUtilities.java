/*
 * Builds and posts local notifications in three layouts: plain, expanded text and expanded
 * picture. Each method follows the same order of steps. First it reads priority, visibility, icon
 * name, large icon name and brand colour from LiveOpsCommonDAO. It then resolves the small icon,
 * uses the app label as title, creates the default channel through android8, and picks the
 * channel-aware builder on Android O and later. Finally it attaches a tap intent that opens the
 * launch activity, adds the optional large icon and colour, and calls notify. eventId serves as
 * both the notification id and the PendingIntent request code. Every method catches all exceptions
 * and only prints them, so a failure posts nothing and the caller is never told.
 */
package com.igaworks.liveops.pushservice;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.pushservice.compat.android8;
import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.liveops.utils.LiveOpsUtils;

/**
 * TargetApi only tells lint to allow API 26 calls. The version checks inside the methods decide
 * what runs on older devices.
 */
@TargetApi(Build.VERSION_CODES.O)
public final class LiveOpsClientPushCommonUtilities {
    /**
     * contentText and the app label are rendered through Html.fromHtml, so simple HTML tags in
     * them are shown as formatting.
     */
    public static void generateBasicNotification(Context context, String contentText, int eventId) {
        try {
            PackageManager pm = context.getPackageManager();
            NotificationManager notificationManager;

            NotificationCompat.Builder mNotificationCompat;
            // Priority and visibility come straight from stored options and are passed to the
            // builder unchanged.
            int pri = LiveOpsCommonDAO.getInstance().getPriorityNotiOption(context);
            int visibility = LiveOpsCommonDAO.getInstance().getVisibilityNotiOption(context);

            ApplicationInfo ai = null;
            int iconId = 0;
            try {
                ai = pm.getApplicationInfo(context.getPackageName(), 0);

                String notificationName = LiveOpsCommonDAO.getInstance().getNotificationIconName(context);
                // getIdentifier returns 0 when no drawable has that name. For example, an unknown
                // name gives 0, which fails the <= 0 test, and the app's own icon is used.
                iconId = context.getResources().getIdentifier(notificationName, "drawable", context.getPackageName());
                if (iconId <= 0) {
                    iconId = ai.icon;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String title = (String) (ai != null ? pm.getApplicationLabel(ai) : "");

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            //create default channel
            notificationManager = android8.initDefaultLiveOpsChannels(context, notificationManager);

            // Android O and later require a channel id. Older versions use the channel-less
            // constructor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotificationCompat = new NotificationCompat.Builder(context, android8.LIVEOPS_NOTIFICATION_DEFAULT_CHANNEL);
            } else {
                mNotificationCompat = new NotificationCompat.Builder(context);
            }
            mNotificationCompat
                    .setContentTitle(Html.fromHtml(title))
                    .setContentText(Html.fromHtml(contentText))
                    .setSmallIcon(iconId)
                    .setPriority(pri)
                    .setVisibility(visibility)
                    .setAutoCancel(true);

            Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // CLEAR_TOP with SINGLE_TOP brings an existing launch activity forward instead of
            // stacking a new copy.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code. A
            // repeated eventId therefore gets a fresh intent.
            PendingIntent intent = PendingIntent.getActivity(context, eventId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            mNotificationCompat.setContentIntent(intent);

            // A stored colour of -1 means no brand colour, and the check further down skips
            // setColor.
            int iconBackgroundColor = LiveOpsCommonDAO.getInstance().getNotificationIconBackgroundColor(context);
            Bitmap largeIconBm = null;
            try {
                String largeIconImageName = LiveOpsCommonDAO.getInstance().getLargeIconName(context);
                // An empty name skips loading. Load errors are caught, so the notification is
                // still posted without a large icon.
                if (!largeIconImageName.equals("")) {
                    largeIconBm = LiveOpsUtils.getImageResourceForLiveOps(context, largeIconImageName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (largeIconBm != null) {
                mNotificationCompat.setLargeIcon(largeIconBm);
                LiveOpsLogger.logging(context, "LiveOps", "Use largeIcon.", LiveOpsLogger.LOG_D, true);
            }

            // setColor is applied only from Lollipop on. Its errors are logged, and the rest of
            // the notification is still built.
            if (iconBackgroundColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    mNotificationCompat.setColor(iconBackgroundColor);
                    LiveOpsLogger.logging(context, "LiveOps", "Use custom brand color. Color code: " + Integer.toHexString(iconBackgroundColor), LiveOpsLogger.LOG_D, true);
                } catch (Exception err) {
                    Log.e("LiveOps", "android-suport-v4 issue: " + err.getMessage());
                    err.printStackTrace();
                }
            }

            Notification notification = mNotificationCompat.build();
            // The flags are OR-ed onto the built notification, so auto-cancel, default sound and
            // default vibration apply whatever the builder set.
            notification.flags |= Notification.FLAG_AUTO_CANCEL; // Auto-cancel Notification statusbar
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            // Posting again with the same eventId replaces the earlier notification instead of
            // adding a new one.
            notificationManager.notify(eventId, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The collapsed view shows contentText, and the expanded view shows bigText. A null
     * bigContentTitle or summaryText throws at its equals check, the outer catch swallows it, and
     * nothing is posted.
     */
    public static void generateBigTextStyleNotification(Context context, String contentText, String bigContentTitle, String bigText, String summaryText, int eventId) {
        try {
            PackageManager pm = context.getPackageManager();
            NotificationManager notificationManager;
            ApplicationInfo ai = null;
            int iconId = 0;
            int pri = LiveOpsCommonDAO.getInstance().getPriorityNotiOption(context);
            int visibility = LiveOpsCommonDAO.getInstance().getVisibilityNotiOption(context);

            try {
                ai = pm.getApplicationInfo(context.getPackageName(), 0);

                String notificationName = LiveOpsCommonDAO.getInstance().getNotificationIconName(context);
                // Same icon lookup as in the plain notification: an unknown drawable name yields 0
                // and falls back to ai.icon.
                iconId = context.getResources().getIdentifier(notificationName, "drawable", context.getPackageName());
                if (iconId <= 0) {
                    iconId = ai.icon;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String title = (String) (ai != null ? pm.getApplicationLabel(ai) : "");

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            //create default channel
            notificationManager = android8.initDefaultLiveOpsChannels(context, notificationManager);

            Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The tap intent is created before the builder but works the same way: request code
            // eventId and FLAG_CANCEL_CURRENT.
            PendingIntent intent = PendingIntent.getActivity(context, eventId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder mBuilder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder = new NotificationCompat.Builder(context, android8.LIVEOPS_NOTIFICATION_DEFAULT_CHANNEL);
            } else {
                mBuilder = new NotificationCompat.Builder(context);
            }
            mBuilder.setSmallIcon(iconId)
                    .setContentTitle(Html.fromHtml(title))
                    .setContentText(Html.fromHtml(contentText))
                    .setAutoCancel(true)
                    .setPriority(pri)
                    .setVisibility(visibility)
                    .setContentIntent(intent);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(bigText));
            // An empty expanded title falls back to the app label. For example, "" shows the app
            // name, while "Sale" shows Sale.
            if (!bigContentTitle.equals("")) {
                bigTextStyle.setBigContentTitle(Html.fromHtml(bigContentTitle));
            } else {
                bigTextStyle.setBigContentTitle(Html.fromHtml(title));
            }

            // An empty summary is omitted entirely. The picture style below instead falls back to
            // contentText.
            if (!summaryText.equals("")) {
                bigTextStyle.setSummaryText(Html.fromHtml(summaryText));
            }

            mBuilder.setStyle(bigTextStyle);

            int iconBackgroundColor = LiveOpsCommonDAO.getInstance().getNotificationIconBackgroundColor(context);
            Bitmap largeIconBm = null;
            try {
                String largeIconImageName = LiveOpsCommonDAO.getInstance().getLargeIconName(context);
                if (!largeIconImageName.equals("")) {
                    // Optional large icon: an empty name skips loading, and load errors only drop
                    // the icon.
                    largeIconBm = LiveOpsUtils.getImageResourceForLiveOps(context, largeIconImageName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (largeIconBm != null) {
                mBuilder.setLargeIcon(largeIconBm);
                LiveOpsLogger.logging(context, "LiveOps", "Use largeIcon.", LiveOpsLogger.LOG_D, true);
            }

            // A brand colour other than -1 is applied from Lollipop on, with failures logged.
            if (iconBackgroundColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    mBuilder.setColor(iconBackgroundColor);
                    LiveOpsLogger.logging(context, "LiveOps", "Use custom brand color. Color code: " + Integer.toHexString(iconBackgroundColor), LiveOpsLogger.LOG_D, true);
                } catch (Exception err) {
                    Log.e("LiveOps", "android-suport-v4 issue: " + err.getMessage());
                    err.printStackTrace();
                }
            }

            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            // The notification is posted under eventId, replacing any existing one with that id.
            notificationManager.notify(eventId, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * bigPicture is shown in the expanded view, and contentText in the collapsed one. A null
     * bigContentTitle or summaryText throws at its equals check and is swallowed by the outer
     * catch.
     */
    public static void generateBigPictureStyleNotification(Context context, String contentText, Bitmap bigPicture, String bigContentTitle, String summaryText, int eventId) {
        try {
            PackageManager pm = context.getPackageManager();
            NotificationManager notificationManager;
            ApplicationInfo ai = null;
            int iconId = 0;
            int pri = LiveOpsCommonDAO.getInstance().getPriorityNotiOption(context);
            int visibility = LiveOpsCommonDAO.getInstance().getVisibilityNotiOption(context);

            try {
                ai = pm.getApplicationInfo(context.getPackageName(), 0);

                String notificationName = LiveOpsCommonDAO.getInstance().getNotificationIconName(context);
                iconId = context.getResources().getIdentifier(notificationName, "drawable", context.getPackageName());
                if (iconId <= 0) {
                    iconId = ai.icon;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String title = (String) (ai != null ? pm.getApplicationLabel(ai) : "");

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            //create default channel
            notificationManager = android8.initDefaultLiveOpsChannels(context, notificationManager);

            NotificationCompat.Builder mBuilder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder = new NotificationCompat.Builder(context, android8.LIVEOPS_NOTIFICATION_DEFAULT_CHANNEL);
            } else {
                mBuilder = new NotificationCompat.Builder(context);
            }
            mBuilder.setSmallIcon(iconId)
                    .setContentTitle(Html.fromHtml(title))
                    .setContentText(Html.fromHtml(contentText))
                    .setPriority(pri)
                    .setVisibility(visibility)
                    .setAutoCancel(true);

            NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
            // The caller's bitmap is passed in as is.
            bigPicStyle.bigPicture(bigPicture);
            // Like the text style, an empty expanded title falls back to the app label.
            if (!bigContentTitle.equals("")) {
                bigPicStyle.setBigContentTitle(Html.fromHtml(bigContentTitle));
            } else {
                bigPicStyle.setBigContentTitle(Html.fromHtml(title));
            }
            // An empty summary falls back to contentText. For example, summaryText "" shows the
            // content text under the picture, while "Today only" shows that text.
            if (summaryText.equals("")) {
                bigPicStyle.setSummaryText(Html.fromHtml(contentText));
            } else {
                bigPicStyle.setSummaryText(Html.fromHtml(summaryText));
            }
            mBuilder.setStyle(bigPicStyle);

            Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The tap intent uses the same launch activity, request code eventId and
            // FLAG_CANCEL_CURRENT as the other two layouts.
            PendingIntent intent = PendingIntent.getActivity(context, eventId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(intent);

            int iconBackgroundColor = LiveOpsCommonDAO.getInstance().getNotificationIconBackgroundColor(context);
            Bitmap largeIconBm = null;
            try {
                String largeIconImageName = LiveOpsCommonDAO.getInstance().getLargeIconName(context);
                // Large icon loading matches the other layouts: skipped for an empty name, errors
                // only printed.
                if (!largeIconImageName.equals("")) {
                    largeIconBm = LiveOpsUtils.getImageResourceForLiveOps(context, largeIconImageName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (largeIconBm != null) {
                mBuilder.setLargeIcon(largeIconBm);
                LiveOpsLogger.logging(context, "LiveOps", "Use largeIcon.", LiveOpsLogger.LOG_D, true);
            }

            // The brand colour is applied only when not -1 and on Lollipop or later.
            if (iconBackgroundColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    mBuilder.setColor(iconBackgroundColor);
                    LiveOpsLogger.logging(context, "LiveOps", "Use custom brand color. Color code: " + Integer.toHexString(iconBackgroundColor), LiveOpsLogger.LOG_D, true);
                } catch (Exception err) {
                    Log.e("LiveOps", "android-suport-v4 issue: " + err.getMessage());
                    err.printStackTrace();
                }
            }

            Notification notification = mBuilder.build();
            // Auto-cancel, sound and vibration are forced on after build, as in the other two
            // methods.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            // Same notification id as the PendingIntent request code, so a repeated eventId
            // replaces both.
            notificationManager.notify(eventId, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
