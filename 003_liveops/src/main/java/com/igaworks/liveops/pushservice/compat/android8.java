/*
 * Registers a single default notification channel on Android 8.0 and later. Its name, description,
 * light flag and vibration flag come from the LiveOps shared preferences, with built-in defaults
 * when a key is absent. The manager passed in is returned unchanged, so the call can be chained.
 * On older platforms, or with a null manager, nothing is registered.
 */
package com.igaworks.liveops.pushservice.compat;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.O)
public class android8 {
	/**
	 * Id under which the channel is created; because the field is mutable, a new value only takes
	 * effect for registrations made after it is assigned.
	 */
	static public String LIVEOPS_NOTIFICATION_DEFAULT_CHANNEL = "com.igaworks.liveops";;
	
	static public NotificationManager initDefaultLiveOpsChannels(Context context, NotificationManager notificationManager) {
		// The runtime check is still needed because @TargetApi only silences lint and does not
		// stop the NotificationChannel calls from running on older devices.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
			SharedPreferences sp = context.getSharedPreferences("Igaworks_Liveops_Common_SharePrefs", Context.MODE_PRIVATE);
			String channel_name = sp.getString("android_o_channel_name", "miscellaneous");
			String desription = sp.getString("android_o_channel_desription", "Default Channel Notification");
			boolean lightEnable = sp.getBoolean("android_o_channel_light", true);
			boolean vibrateEnable = sp.getBoolean("android_o_channel_vibrate", true);
            // Create the NotificationChannel
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(LIVEOPS_NOTIFICATION_DEFAULT_CHANNEL, channel_name, importance);
            channel.setDescription(desription);
            channel.enableLights(lightEnable);
            channel.enableVibration(vibrateEnable);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            notificationManager.createNotificationChannel(channel);
		}
		
	    return notificationManager;
	  }
	

}
