/*
 * Uses the library the way an app does. In onCreate it initializes the library once, sets the user
 * and asks for popup resources. It shows the space's popup only after those resources are reported
 * stored. Each visible period is wrapped in startSession and endSession.
 */
package com.igaworks.liveops.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.igaworks.IgawCommon;
import com.igaworks.liveops.IgawLiveOps;
import com.igaworks.liveops.livepopup.LiveOpsDeepLinkEventListener;
import com.igaworks.liveops.livepopup.LiveOpsPopupResourceEventListener;

/**
 * The host app's launcher: it links the library in the way an integrating app does, and no more.
 */
public class MainActivity extends Activity {

	public static final String TAG = "LiveOpsExample";
	public static final String USER_ID = "example_user";
	public static final String SPACE_KEY = "main_space";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IgawLiveOps.initialize(this);
		IgawCommon.setUserId(this, USER_ID);
		IgawLiveOps.requestPopupResource(this, new LiveOpsPopupResourceEventListener() {
			@Override
			public void onReceiveResource(boolean isSuccess) {
				Log.i(TAG, "Popup resources received: " + isSuccess);
				// Showing only after a true result means the popup is drawn from the spaces that
				// this request stored.
				if (isSuccess) {
					IgawLiveOps.showPopUp(MainActivity.this, SPACE_KEY, new LiveOpsDeepLinkEventListener() {
						@Override
						public void onReceiveDeeplinkData(String deepLinkJson) {
							Log.i(TAG, "Popup deep link: " + deepLinkJson);
						}
					});
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		IgawCommon.startSession(this);
		// resume also resends a popup click or a conversion that failed to reach the server
		// earlier, as PopupJobTest shows.
		IgawLiveOps.resume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		IgawCommon.endSession();
	}
}
