// Stand-in for the core framework's CommonActivityListener: the session, activity and referral
// callbacks a plug-in registers with CommonFrameworkImpl.addActivityListener.
package com.igaworks.interfaces;

import android.content.Context;

import com.igaworks.core.RequestParameter;

public interface CommonActivityListener {

	void onStartSession(Context context, RequestParameter parameter, boolean sessionContinue);

	void onEndSession(Context context);

	void onActivityCalled(Context context, String group, String activityName, RequestParameter parameter);

	/**
	 * result is the referral JSON: {"Result":true,"Data":"<json string>"}.
	 */
	void onGetReferralResponse(Context context, String result);
}
