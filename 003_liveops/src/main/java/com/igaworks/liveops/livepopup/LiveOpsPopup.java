/*
 * A full-screen, transparent, dimmed dialog whose content view is built by
 * LiveDialogContentsCreator for one popup campaign. Its state is shared with PopUpHandler through
 * static fields: the opener, placement, space id, callback, the queue of pending campaigns and the
 * dialog itself. On back press it closes through PopUpHandler, then either shows the next queued
 * campaign with the same opener and callback or, when the queue is empty, dismisses itself and
 * clears those statics. In both cases the cancel listener is then notified on the main thread.
 */
package com.igaworks.liveops.livepopup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.igaworks.liveops.model.LiveOpsPopupCampaign;

public class LiveOpsPopup extends Dialog {

    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_WEB = "web";

    public static final String CLICK_ACTION_URL = "url";
    public static final String CLICK_ACTION_CLOSE = "no";

    private LinearLayout.LayoutParams containerParam;
    /**
     * Nulled when the last queued popup is closed by back; with it null, a later back press only
     * finishes the dialog.
     */
    public LiveDialogContentsCreator contentsProvider;

    public LiveOpsPopup(Context context, int placementType, String spaceId, LiveOpsPopupCampaign currentPopupCp, LiveOpsDeepLinkEventListener cb) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        // Request remove titleBar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set layoutParam: dimmed background, full size, centered
        android.view.WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
        // Plain assignment replaces every existing window flag with FLAG_DIM_BEHIND alone, so it
        // must come before the addFlags and setFlags calls below or their flags would be wiped.
        lpWindow.flags = android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // Dims the content behind the popup by 70 percent.
        lpWindow.dimAmount = 0.7f;
        lpWindow.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        lpWindow.height = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        lpWindow.gravity = Gravity.CENTER;

        getWindow().setAttributes(lpWindow);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Change Dialog bg as transparent
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);

        // Set no padding for the decor view.
        getWindow().getDecorView().setPadding(0, 0, 0, 0);

        getWindow().setFormat(PixelFormat.RGBA_8888);

        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DITHER);

        // Lay out without screen limits and in full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setGravity(Gravity.CENTER);

        // The context must be an Activity; any other Context makes this cast throw and the
        // constructor fail.
        contentsProvider = new LiveDialogContentsCreator((Activity) context, placementType, spaceId, currentPopupCp, cb);

        containerParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // Content fills the whole window, matching the MATCH_PARENT window size set above.
        this.setContentView(contentsProvider.getRootView(), containerParam);

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            if (contentsProvider != null) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    /**
     * The PopUpHandler statics outlive this dialog, so nulling them releases the opener, queue and
     * callback they hold; the handler's own dialog reference is dismissed before it is dropped.
     */
    private void avoidWindowLeak() {

        PopUpHandler.currentPopupCp = null;
        PopUpHandler.dialogOpenner = null;
        PopUpHandler.currentPopupCpList = null;
        PopUpHandler.callback = null;

        if (PopUpHandler.popupDialog != null) {
            PopUpHandler.popupDialog.dismiss();
        }

        PopUpHandler.popupDialog = null;

    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored while the dialog is not showing.
        if (isShowing()) {
            if (contentsProvider != null) {
                try {
                    PopUpHandler.closePopup();

                    // Show the next queued campaign, if any
                    if (PopUpHandler.currentPopupCpList != null && PopUpHandler.currentPopupCpList.size() > 0) {
                        // Queue order is first in, first out: with [A, B] pending, A is shown and
                        // [B] remains for the next back press.
                        LiveOpsPopupCampaign currentPopupCp = PopUpHandler.currentPopupCpList.get(0);
                        PopUpHandler.currentPopupCpList.remove(0);


                        // Reuses the opener, placement type, space id and callback already stored
                        // in PopUpHandler for the new campaign.
                        PopUpHandler.showPopup(PopUpHandler.dialogOpenner, PopUpHandler.currentPlacementType, PopUpHandler.currentSpaceId, currentPopupCp, PopUpHandler.callback);

                    } else {
                        // Cleared before finishing so a stray later back press takes the plain
                        // finishDialog path.
                        contentsProvider = null;
                        finishDialog();
                    }

                    // Fires once per handled back press, whether another popup follows or not, and
                    // is posted so the listener runs on the main looper.
                    if (PopUpHandler.mLiveOpsPopupEventListener != null) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                PopUpHandler.mLiveOpsPopupEventListener.onCancelPopupBtnClick();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // Without a contents provider there is nothing to advance, so the dialog simply
                // finishes.
                finishDialog();
            }

        }

    }

    /**
     * Dismisses this dialog first, then clears the shared PopUpHandler state so nothing keeps it
     * or its opener alive.
     */
    public void finishDialog() {
        dismiss();
        avoidWindowLeak();
    }

}
