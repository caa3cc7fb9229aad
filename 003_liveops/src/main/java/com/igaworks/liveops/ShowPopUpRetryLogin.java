/*
 * Runs on the network executor once popup polling gives up, logging in with the stored user id.
 * The space key and deep-link listener ride along so that the popup check can run after login.
 */
package com.igaworks.liveops;

import android.app.Activity;
import android.util.Log;

import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.livepopup.LiveOpsDeepLinkEventListener;

class ShowPopUpRetryLogin implements Runnable
{
  /**
   * Holds the polling runnable that scheduled this login.
   */
  final ShowPopUpRetry outer;
  private final Activity openerActivity;
  private final String usn;
  private final String spaceKey;
  private final LiveOpsDeepLinkEventListener listener;

  ShowPopUpRetryLogin(ShowPopUpRetry outer, Activity openerActivity, String usn, String spaceKey, LiveOpsDeepLinkEventListener listener)
  {
    this.outer = outer;
    this.openerActivity = openerActivity;
    this.usn = usn;
    this.spaceKey = spaceKey;
    this.listener = listener;
  }

  @Override
  public void run()
  {
    Log.d("LiveOps", "Auto retry to login and checkAvailableCampaign");
    // The login result goes to this listener, which decides whether to run the campaign check.
    LiveOpsUser.login(openerActivity, usn,
        new ShowPopUpRetryLoginListener(this, openerActivity, spaceKey, listener));
  }
}
