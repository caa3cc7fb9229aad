// Stand-in for the core framework's ICommonLiveOpsCallbackListener: told when the app sets its user
// id (IgawCommon.setUserId).
package com.igaworks.interfaces;

import android.content.Context;

public interface ICommonLiveOpsCallbackListener {

	void OnCommonSetUsn(Context context, String usn);
}
