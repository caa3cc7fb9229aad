/*
 * Polls until a LiveOps user exists, then checks the space key for a popup campaign. Each run
 * without a user increments the shared retry counter and reposts itself on the shared handler 400
 * ms later. When retries run out it resets the counter, clears the handler and, given a stored
 * user id and a network connection, hands a login runnable to the network executor. Once a user
 * exists, the counter is reset and the campaign check runs.
 */
package com.igaworks.liveops;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.igaworks.impl.InternalAction;
import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.livepopup.LiveOpsDeepLinkEventListener;
import com.igaworks.liveops.livepopup.PopUpHandler;
import com.igaworks.util.CommonHelper;

class ShowPopUpRetry
  implements Runnable
{
  private final Activity openerActivity;
  private final String spaceKey;
  private final LiveOpsDeepLinkEventListener listener;

  ShowPopUpRetry(Activity openerActivity, String spaceKey, LiveOpsDeepLinkEventListener listener)
  {
    this.openerActivity = openerActivity;
    this.spaceKey = spaceKey;
    this.listener = listener;
  }

  @Override
  public void run()
  {
    try
    {
      if (LiveOpsUser.getLiveOpsUser() == null)
      {
        IgawLiveOps.mRetry = IgawLiveOps.mRetry + 1;
        Log.d("LiveOps", "Backoff retry time: " + IgawLiveOps.mRetry);
        // With the counter starting at 0, values 1 through 7 repost, so the eighth run without a
        // user stops polling.
        if (IgawLiveOps.mRetry < 8)
        {
          IgawLiveOps.mHandler.postDelayed(this, 400L);
        }
        else
        {
          // Retries exhausted: fall back to logging in with the stored user id
          IgawLiveOps.mRetry = 0;
          IgawLiveOps.mHandler = null;
          SharedPreferences ps = openerActivity.getSharedPreferences("persistantDemoForTracking", Context.MODE_PRIVATE);
          String usn = ps.getString("userId", "");
          // An empty id (the lookup's default) or no connection skips the login and only logs a
          // hint.
          if ((!usn.equals("")) && (CommonHelper.checkInternetConnection(openerActivity)))
            InternalAction.NETWORK_EXECUTOR.execute(new ShowPopUpRetryLogin(this, openerActivity, usn,
                spaceKey, listener));
          else
            Log.d("LiveOps", "LiveOpsUser is still null. Call IgawCommon.setUserId(SOME_ID) before calling showPopup api");
        }
      }
      else
      {
        // Resetting here lets the next polling sequence start its count from zero.
        IgawLiveOps.mRetry = 0;
        PopUpHandler.checkAvailableCampaign(openerActivity, spaceKey, listener);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
