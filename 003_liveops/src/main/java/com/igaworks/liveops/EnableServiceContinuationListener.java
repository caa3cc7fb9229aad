/*
 * Handles the outcome of a push-enable request: on success it clears the temporarily stored
 * push-enable value through the shared DAO singleton, and on failure it only logs.
 */
package com.igaworks.liveops;

import android.content.Context;
import android.util.Log;

import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.pushservice.LiveOpsGCMPushEnableEventListener;

class EnableServiceContinuationListener implements LiveOpsGCMPushEnableEventListener{

	private final Context context;
	final EnableServiceContinuation owner;
	EnableServiceContinuationListener(EnableServiceContinuation owner, Context context) {
		this.owner = owner;
		this.context = context;
	}

	@Override
	public void onEnableService(boolean isSuccess) {
		// On failure nothing is cleared, so the temporary value stays stored.
		if(isSuccess) {
			LiveOpsCommonDAO.getInstance().clearTemportyGcmPushEnable(context);
		} else {
			Log.d(IgawLiveOps.TAG, "Fail to update value. SDK will retry to send enableService later");
		}
	}
}
