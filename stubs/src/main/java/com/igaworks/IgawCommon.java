// Stand-in for the core framework's IgawCommon: the app's entry point. It owns the shared publisher
// queue and hands the app's session start/end and user id to the listeners the library registers.
package com.igaworks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.igaworks.core.RequestParameter;
import com.igaworks.impl.CommonFrameworkFactory;
import com.igaworks.impl.CommonFrameworkImpl;
import com.igaworks.interfaces.CommonActivityListener;
import com.igaworks.interfaces.ICommonLiveOpsCallbackListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IgawCommon {

	/**
	 * FIFO single-thread queue that serialises the public API calls. Ready at class load; the
	 * library re-creates it when it finds it shut down. Its thread is a daemon so it never keeps
	 * the process alive.
	 */
	public static ExecutorService igawPubQueue = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "igawPubQueue");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Tells every registered activity listener that a session starts. This stand-in keeps no
	 * session of its own, so sessionContinue is always false.
	 */
	public static void startSession(Activity activity) {
		keepContext(activity);
		RequestParameter parameter = RequestParameter.getATRequestParameter(activity);
		for (CommonActivityListener listener : CommonFrameworkImpl.getActivityListeners()) {
			listener.onStartSession(activity, parameter, false);
		}
	}

	/**
	 * Tells every registered activity listener that the session ends, with the context kept by the
	 * framework.
	 */
	public static void endSession() {
		Context context = CommonFrameworkImpl.getContext();
		for (CommonActivityListener listener : CommonFrameworkImpl.getActivityListeners()) {
			listener.onEndSession(context);
		}
	}

	/**
	 * Stores the user id where the library reads it (SharedPreferences "persistantDemoForTracking",
	 * key "userId"), then hands it to the library's callback listener, if one is registered.
	 */
	public static void setUserId(Context context, String userId) {
		keepContext(context);
		SharedPreferences demoPref = context.getSharedPreferences("persistantDemoForTracking", Context.MODE_PRIVATE);
		demoPref.edit().putString("userId", userId).commit();

		ICommonLiveOpsCallbackListener listener = CommonFrameworkFactory.getCommonFramework().getCommonLiveOpsCallbackListener();
		if (listener != null) {
			listener.OnCommonSetUsn(context, userId);
		}
	}

	private static void keepContext(Context context) {
		if (CommonFrameworkImpl.getContext() == null) {
			CommonFrameworkImpl.setContext(context.getApplicationContext());
		}
	}
}
