// Stand-in for the core framework's CommonFrameworkImpl: keeps the app context and the listeners
// that plug-ins register (activity listeners by key, and the single LiveOps callback listener).
package com.igaworks.impl;

import android.content.Context;

import com.igaworks.interfaces.CommonActivityListener;
import com.igaworks.interfaces.ICommonLiveOpsCallbackListener;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommonFrameworkImpl {

	private static volatile Context context;
	private static final Map<String, CommonActivityListener> activityListeners = new ConcurrentHashMap<String, CommonActivityListener>();

	private volatile ICommonLiveOpsCallbackListener liveOpsCallbackListener;

	CommonFrameworkImpl() {}

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context ctx) {
		context = ctx;
	}

	/**
	 * Registering again under the same key replaces the earlier listener.
	 */
	public static void addActivityListener(String key, CommonActivityListener listener) {
		activityListeners.put(key, listener);
	}

	public static Collection<CommonActivityListener> getActivityListeners() {
		return activityListeners.values();
	}

	public void setCommonLiveOpsCallbackListener(ICommonLiveOpsCallbackListener listener) {
		liveOpsCallbackListener = listener;
	}

	public ICommonLiveOpsCallbackListener getCommonLiveOpsCallbackListener() {
		return liveOpsCallbackListener;
	}
}
