/*
 * Callback pair for a popup: a click on it, or on its cancel button.
 */
package com.igaworks.liveops.livepopup;

public interface LiveOpsPopupEventListener {

    void onPopupClick();

    void onCancelPopupBtnClick();

}
