package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the support library's WakefulBroadcastReceiver: starts the service with
 * Context.startService and holds no wake lock.
 */
public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
	/**
	 * The support library's version also acquires a wake lock.
	 */
	public static ComponentName startWakefulService(Context context, Intent intent) {
		return context.startService(intent);
	}

	/** No wake lock is ever held, so there is none to release. */
	public static boolean completeWakefulIntent(Intent intent) {
		return false;
	}
}
