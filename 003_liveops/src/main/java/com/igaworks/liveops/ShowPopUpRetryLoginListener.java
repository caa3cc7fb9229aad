/*
 * Login callback on the popup retry path: on a positive connection response it checks the space
 * key for an available campaign, using the original opener activity and deep-link listener.
 */
package com.igaworks.liveops;

import android.app.Activity;

import com.igaworks.liveops.livepopup.LiveOpsDeepLinkEventListener;
import com.igaworks.liveops.livepopup.PopUpHandler;
import com.igaworks.liveops.pushservice.ConnectionEventListener;

class ShowPopUpRetryLoginListener implements ConnectionEventListener
{
  /**
   * Holds the login runnable that created this listener.
   */
  final ShowPopUpRetryLogin outer;
  private final Activity openerActivity;
  private final String spaceKey;
  private final LiveOpsDeepLinkEventListener listener;

  ShowPopUpRetryLoginListener(ShowPopUpRetryLogin outer, Activity openerActivity, String spaceKey, LiveOpsDeepLinkEventListener listener)
  {
    this.outer = outer;
    this.openerActivity = openerActivity;
    this.spaceKey = spaceKey;
    this.listener = listener;
  }

  @Override
  public void onConnectionResponse(final boolean isResponse)
  {
    // A false response does nothing: no popup check, no further retry and no call to the deep-link
    // listener.
    if (isResponse)
    {
      PopUpHandler.checkAvailableCampaign(openerActivity, spaceKey, listener);
    }
  }
}
