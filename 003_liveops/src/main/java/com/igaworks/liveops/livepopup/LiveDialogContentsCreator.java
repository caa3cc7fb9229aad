/*
 * Builds the on-screen content for a single live-ops popup campaign and carries out what its
 * buttons do. The constructor copies the campaign's fields and prepares button bitmaps.
 * getRootView then builds either an image layout, whose bitmap is downloaded asynchronously behind
 * a progress dialog, or a WebView layout; each sits over a dark bottom bar with a stop-for-today
 * checkbox and a close button. An impression is written to the popup history and the tracking
 * database once the web layout is built or the image arrives. A landing click opens a tracking
 * URL, follows a deep link or hands JSON deep-link data to the listener, while close shows the
 * next campaign queued in PopUpHandler's static fields.
 */
package com.igaworks.liveops.livepopup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.igaworks.core.AdvertisingIdClient;
import com.igaworks.core.DeviceIDManger;
import com.igaworks.core.RequestParameter;
import com.igaworks.dao.tracking.TrackingActivitySQLiteDB;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.dao.PopupHistoryDAO;
import com.igaworks.liveops.model.LiveOpsPopupCampaign;
import com.igaworks.liveops.model.PopupHistoryModel;
import com.igaworks.liveops.net.LiveOpsNetConfiguration;
import com.igaworks.liveops.net.PopupTrackingHttpManager;
import com.igaworks.liveops.pushservice.PushServiceImpl;
import com.igaworks.liveops.utils.LanguageUtil;
import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.liveops.utils.LiveOpsUtils;
import com.igaworks.util.CommonHelper;
import com.igaworks.util.image.ImageCacheFactory;
import com.igaworks.util.image.ImageDownloadAsyncCallback;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one campaign: construct it, then call getRootView to get the content.
 * checkPopupState reads the checkbox that getRootView creates, so it only works after that call.
 */
public class LiveDialogContentsCreator {

    private Activity activity;

    /**
     * Campaign image address. It is copied into imageUrl when the image layout is built, and the
     * download callbacks read imageUrl.
     */
    private String img;
    private String webPageUrl;
    private String buttonText;
    /**
     * Link behaviour chosen at click time: 0 hides the landing button and onUserClickPopup takes
     * no action, 1 opens a tracking URL, 2 follows a deep link, and any other value also takes no
     * action.
     */
    private int noticeLinkType;
    private String linkUrl;
    /**
     * Layout chosen by getRootView: 0 builds the image layout, 1 the WebView layout, and any other
     * value closes the popup and yields no view.
     */
    private int noticeViewType;
    private String imageUrl;

    /**
     * Receives the raw deep-link string on the main thread when it parses as a JSON object.
     */
    private LiveOpsDeepLinkEventListener callback;

    private int placementType;

    /**
     * When false, getRootView hides the checkbox and its label, so the stop-for-today choice can't
     * be made.
     */
    private boolean stopTodayOption;
    private String spaceId;
    private String campaignId;
    private String deepLink;
    private String deepLinkUrl;
    /**
     * Conversion key sent with impressions, as the ck parameter of the landing URL, and with
     * deep-link click tracking.
     */
    private String ck;
    /**
     * Root frame returned by getRootView; each call makes a new one.
     */
    protected FrameLayout containerLayout;
    protected LinearLayout contentsMainLl;
    protected LinearLayout popupIvContainer;
    protected ImageView popupIv;
    /**
     * Static, so it holds the WebView of the most recently built web layout across all instances.
     * The back, forward and page-finished handlers all read it through this field.
     */
    public static WebView popup_webview;
    protected TextView checkBoxTv;
    protected CustomCheckBox checkBox;
    protected Button landingBtn;
    protected Button cancelBtn;
    protected ImageView backBtn;
    protected ImageView forwardBtn;
    /**
     * Arrow bitmaps for the web navigation buttons. onPageFinished swaps them: an On bitmap is
     * shown when the WebView can move in that direction, and the matching Off bitmap otherwise.
     */
    private Bitmap LeftOn = null;
    private Bitmap LeftOff = null;
    private Bitmap RightOn = null;
    private Bitmap RightOff = null;
    /**
     * Both state drawables below wrap these same two bitmaps.
     */
    protected Bitmap pressed_btn_bg;
    protected Bitmap normal_btn_bg;
    /**
     * Separate state drawables for the landing and close buttons, so each button gets its own
     * drawable object.
     */
    private StateListDrawable btn_long_states;
    private StateListDrawable btn_short_states;


    /**
     * Static and replaced on every constructor call through initValue; used to report deep-link
     * clicks.
     */
    private static PopupTrackingHttpManager httpManager;

    /**
     * Progress dialog shown while the image downloads. showProgressDialog and
     * dismissProgressDialog keep at most one per instance.
     */
    private LiveOpsUtils.CommonProgressDialog commonProgressDialog;

    /**
     * Style passed to the progress dialog; it is set at the end of initValue and is 0 until then.
     */
    private int commonDialogStyle = 0;

    /**
     * Device language code, checked for "ko" to choose the text size of the checkbox label and
     * close button. It is set last in the constructor and is read only when getRootView builds a
     * layout.
     */
    private String locale = "";

    /**
     * Copies the campaign fields, then initValue loads bitmaps, messages and the tracking manager.
     * No views are built here; getRootView does that.
     */
    @SuppressLint("InflateParams")
    public LiveDialogContentsCreator(Activity activity, int placementType, String spaceId, LiveOpsPopupCampaign currentPopupCp, LiveOpsDeepLinkEventListener cb) {
        this.activity = activity;
        this.placementType = placementType;
        this.noticeViewType = currentPopupCp.getNoticeViewType();
        this.img = currentPopupCp.getImg();
        this.webPageUrl = currentPopupCp.getWebPageUrl();
        // A button text equal to this fixed Korean label is stored as empty, so the image layout
        // falls back to the locale's LANDING_BTN message instead of showing the fixed label.
        if (currentPopupCp.getButtonText().equals("바로가기")) {
            this.buttonText = "";
        } else {
            this.buttonText = currentPopupCp.getButtonText();
        }
        this.noticeLinkType = currentPopupCp.getNoticeLinkType();
        this.linkUrl = currentPopupCp.getLinkUrl();
        this.deepLink = currentPopupCp.getDeepLink();
        this.deepLinkUrl = currentPopupCp.getDeepLinkUrl();
        this.stopTodayOption = currentPopupCp.getStopTodayOption();
        this.ck = currentPopupCp.getCk();
        this.spaceId = spaceId;
        this.campaignId = currentPopupCp.getCampaignId();
        this.callback = cb;
        initValue();
        intiLayout();

        locale = Locale.getDefault().getLanguage();
    }

    /**
     * Builds and returns the content for the campaign's view type, then hides the checkbox pair
     * and the landing button as the campaign options require. Any exception is logged and the
     * container is still returned, possibly without children.
     */
    public View getRootView() {
        containerLayout =
                new FrameLayout(getActivity());

        try {
            LiveOpsLogger.logging(getActivity(), "LiveOps", String.format("NoticeType: %s", this.noticeViewType == 0 ? "Image" : this.noticeViewType == 1 ? "Web" : "Error"), LiveOpsLogger.LOG_D, true);

            // For web content the impression is recorded as soon as the layout is built, whereas
            // the image layout records it only after the bitmap has loaded.
            if (noticeViewType == 1) { //Webview
                containerLayout.addView(getContainerForWebView());
                addImpression(getActivity(), ck, spaceId, campaignId);
            } else if (noticeViewType == 0) { //Imageview
                containerLayout.addView(getContainerForImage());
            } else {
                PopUpHandler.closePopup();
                return null;
            }

            LiveOpsLogger.logging(getActivity(), "LiveOps", String.format("stopTodayOption: %s", stopTodayOption), LiveOpsLogger.LOG_I, true);
            // INVISIBLE keeps the hidden views' space in the bar, so the remaining buttons stay
            // where they would be with the checkbox shown.
            if (stopTodayOption == false) {
                if (checkBox != null)
                    checkBox.setVisibility(View.INVISIBLE);
                if (checkBoxTv != null)
                    checkBoxTv.setVisibility(View.INVISIBLE);

            }
            LiveOpsLogger.logging(getActivity(), "LiveOps", String.format("Button text: %s", buttonText.isEmpty() ? "Empty" : buttonText), LiveOpsLogger.LOG_D, true);
            LiveOpsLogger.logging(getActivity(), "LiveOps", String.format("noticeLinkType: %s", noticeLinkType == 0 ? "링크없음" : noticeLinkType == 1 ? "URL" : "deeplink"), LiveOpsLogger.LOG_I, true);
            // Only the image layout creates landingBtn, so for web content the null check skips
            // this step.
            if (noticeLinkType == 0) {
                if (landingBtn != null)
                    landingBtn.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return containerLayout;
    }


    private void intiLayout() {

    }

    /**
     * Creates the tracking manager, prepares the locale messages and loads the arrow and button
     * bitmaps from the SDK's image resources. If anything in the try throws, the later bitmaps and
     * drawables stay null and the error is only logged. The dialog style is read after the try, so
     * it is set either way.
     */
    private void initValue() {
        try {
            httpManager = new PopupTrackingHttpManager();

            // The messages for the current locale must be set before the layouts call
            // getMessageByLocale for the label and button texts.
            LanguageUtil lu = LanguageUtil.getInstance(getActivity());
            lu.setMessageByLocale();

            LeftOn = LiveOpsUtils.getImageResourceForLiveOps(getActivity(), "ic_arrow_left_normal.png");
            LeftOff = LiveOpsUtils.getImageResourceForLiveOps(getActivity(), "ic_arrow_left_disabled.png");
            RightOn = LiveOpsUtils.getImageResourceForLiveOps(getActivity(), "ic_arrow_right_normal.png");
            RightOff = LiveOpsUtils.getImageResourceForLiveOps(getActivity(), "ic_arrow_right_disabled.png");
            // The pressed-state bitmap is loaded from the "pressed" asset and the default state
            // from the "normal" asset.
            pressed_btn_bg = LiveOpsUtils.getImageResourceForLiveOps(getActivity(), "btn_long_pressed.png");
            normal_btn_bg = LiveOpsUtils.getImageResourceForLiveOps(getActivity(), "btn_long_normal.png");

            // The pressed entry must come before the empty state set, because a StateListDrawable
            // uses the first entry whose states match and an empty set matches every state.
            btn_long_states = new StateListDrawable();
            btn_long_states.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(getActivity().getResources(), pressed_btn_bg));
            btn_long_states.addState(new int[]{}, new BitmapDrawable(getActivity().getResources(), normal_btn_bg));

            btn_short_states = new StateListDrawable();
            btn_short_states.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(getActivity().getResources(), pressed_btn_bg));
            btn_short_states.addState(new int[]{}, new BitmapDrawable(getActivity().getResources(), normal_btn_bg));
        } catch (Exception e) {
            Log.e("LiveOps", "Create live dialog error: " + e.getMessage().toString());
        }

        commonDialogStyle = LiveOpsUtils.getDialogStyle(getActivity());
    }

    /**
     * Builds the image layout: a scroll view holding the clickable image, above the bottom bar.
     * The bitmap is fetched asynchronously, so the returned tree starts with an empty ImageView
     * that a callback fills in later. On a layout exception, null is returned.
     */
    @SuppressLint({"NewApi"})
    @SuppressWarnings("deprecation")
    private View getContainerForImage() {
        try {
            // This dialog is dismissed when the asynchronous image arrives or fails, or below when
            // the layout can't be built.
            showProgressDialog("Loading image", true);
            // The download callbacks below read imageUrl, so it is copied from the campaign image
            // before they are created.
            this.imageUrl = this.img;

            FrameLayout contentsContainerFl = new FrameLayout(getActivity());
            FrameLayout.LayoutParams contentsContainerFlParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            contentsContainerFl.setLayoutParams(contentsContainerFlParams);

            LinearLayout contentsContainerLl = new LinearLayout(getActivity());
            contentsContainerLl.setOrientation(LinearLayout.VERTICAL);
            FrameLayout.LayoutParams contentsContainerLlParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            contentsContainerLl.setLayoutParams(contentsContainerLlParams);

            ScrollView imageScrollView = new ScrollView(getActivity());
            // Height 0 with weight 1 makes the scroll view take all the height left above the
            // fixed bottom bar.
            LinearLayout.LayoutParams isvParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 1);
            imageScrollView.setLayoutParams(isvParams);
            // Fill-viewport stretches the image container to the scroll view's height when the
            // image is shorter, so the whole area takes taps.
            imageScrollView.setFillViewport(true);

            popupIvContainer = new LinearLayout(getActivity());
            LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            popupIvContainer.setLayoutParams(imageLayoutParams);
            // Tapping the image area acts like the landing button, including when the link type is
            // 0 and that button is hidden.
            popupIvContainer.setOnClickListener(landingBtnClickLisetner);

            popupIv = new ImageView(getActivity());
            LinearLayout.LayoutParams popupIvParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            popupIv.setLayoutParams(popupIvParam);

            // When the permission check passes, the shared downloader and the cache named
            // imagecache are used. Otherwise a plain thread fetches the bitmap through
            // LiveOpsUtils.
            if (LiveOpsUtils.CheckPermissionForCommonSDK(getActivity())) {
                PopUpHandler.getImageDownloader(getActivity()).download(imageUrl, null, null, null, new ImageDownloadAsyncCallback(imageUrl, null, ImageCacheFactory.getInstance().get("imagecache"), null) {

                    @Override
                    public void onResultCustom(Bitmap bitmap) {
                        // A failed download closes this popup and shows the next queued campaign,
                        // removing it from the head of PopUpHandler.currentPopupCpList, so one
                        // broken image does not stall the queue. No impression is recorded for the
                        // failed campaign.
                        if (bitmap == null) {
                            Log.e("LiveOps", "Fail to download image, url = " + imageUrl);
                            PopUpHandler.closePopup();
                            if (PopUpHandler.currentPopupCpList != null && PopUpHandler.currentPopupCpList.size() > 0) {
                                LiveOpsPopupCampaign currentPopupCp = PopUpHandler.currentPopupCpList.get(0);
                                PopUpHandler.currentPopupCpList.remove(0);
                                PopUpHandler.showPopup(PopUpHandler.dialogOpenner, PopUpHandler.currentPlacementType, PopUpHandler.currentSpaceId, currentPopupCp, PopUpHandler.callback);

                            }
                            dismissProgressDialog();
                            return;
                        }

                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();

                        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        DisplayMetrics metrics = new DisplayMetrics();
                        display.getMetrics(metrics);
                        int dislayW = metrics.widthPixels;

                        // Scales the image to the display width while keeping its aspect ratio;
                        // multiplying before dividing keeps integer precision. For a 333x500
                        // bitmap on a 1080-pixel display, 500*1080 = 540000 and 540000/333 = 1621,
                        // whereas 500/333*1080 would give only 1080.
                        int resizeH = ((height * dislayW) / width);

                        Bitmap bitmapScale = null;

                        bitmapScale = Bitmap.createScaledBitmap(bitmap, dislayW, resizeH, true);

                        popupIv.setImageBitmap(bitmapScale);

                        // Switching the height to WRAP_CONTENT with adjusted bounds lets the
                        // ImageView take the scaled bitmap's full height, so a tall image scrolls
                        // inside the scroll view instead of being squeezed.
                        LinearLayout.LayoutParams new_popupIvParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        popupIv.setLayoutParams(new_popupIvParam);
                        popupIv.setAdjustViewBounds(true);

                        popupIv.postInvalidate();

                        // The impression is counted only once the image is actually displayed.
                        addImpression(getActivity(), ck, spaceId, campaignId);


                        dismissProgressDialog();
                    }
                });
            } else {
                // Fallback path: the blocking fetch runs on a new thread, and the result is posted
                // back to the activity's main looper because views may only be changed on the UI
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        final Bitmap bitmap = LiveOpsUtils.getBitmapFromURL(imageUrl);
                        Handler handler = new Handler(getActivity().getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (bitmap == null) {
                                    Log.e("LiveOps", "Fail to download image, url = " + imageUrl);
                                    PopUpHandler.closePopup();
                                    if (PopUpHandler.currentPopupCpList != null && PopUpHandler.currentPopupCpList.size() > 0) {
                                        LiveOpsPopupCampaign currentPopupCp = PopUpHandler.currentPopupCpList.get(0);
                                        PopUpHandler.currentPopupCpList.remove(0);
                                        PopUpHandler.showPopup(PopUpHandler.dialogOpenner, PopUpHandler.currentPlacementType, PopUpHandler.currentSpaceId, currentPopupCp, PopUpHandler.callback);

                                    }
                                    dismissProgressDialog();
                                    return;
                                }

                                int width = bitmap.getWidth();
                                int height = bitmap.getHeight();

                                WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                                Display display = wm.getDefaultDisplay();
                                DisplayMetrics metrics = new DisplayMetrics();
                                display.getMetrics(metrics);
                                int dislayW = metrics.widthPixels;

                                int resizeH = ((height * dislayW) / width);

                                Bitmap bitmapScale = null;

                                bitmapScale = Bitmap.createScaledBitmap(bitmap, dislayW, resizeH, true);

                                popupIv.setImageBitmap(bitmapScale);

                                LinearLayout.LayoutParams new_popupIvParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                popupIv.setLayoutParams(new_popupIvParam);
                                popupIv.setAdjustViewBounds(true);

                                popupIv.postInvalidate();


                                addImpression(getActivity(), ck, spaceId, campaignId);


                                dismissProgressDialog();

                            }
                        });
                    }
                }).start();
            }

            // Bottom bar, left to right: checkbox, label, landing button, close button.
            LinearLayout inputLayout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout
                    .LayoutParams.MATCH_PARENT, LiveOpsCommonFormat.convertPixelToDP(getActivity(), 80, true));
            inputLayout.setLayoutParams(rowParams);
            inputLayout.setBackgroundColor(Color.parseColor("#262626"));
            inputLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams checkBoxParam = new LinearLayout.LayoutParams(LiveOpsCommonFormat.convertPixelToDP(getActivity(), 60, true), LiveOpsCommonFormat.convertPixelToDP(getActivity(), 60, true));
            checkBoxParam.gravity = Gravity.CENTER_VERTICAL;
            checkBoxParam.leftMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(), 20, true);
            checkBox = new CustomCheckBox(getActivity());
            checkBox.setLayoutParams(checkBoxParam);
            checkBox.setScaleType(ImageView.ScaleType.FIT_XY);

            // Zero width with weight 1 lets the label take whatever width the checkbox and the two
            // buttons leave.
            LinearLayout.LayoutParams checkBoxTvParams = new LinearLayout.LayoutParams(0, LiveOpsCommonFormat.convertPixelToDP(getActivity(), 60, true), 1.0f);
            checkBoxTvParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            checkBoxTvParams.leftMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(), 12, true);
            checkBoxTv = new TextView(getActivity());
            checkBoxTv.setLayoutParams(checkBoxTvParams);
            // Passes 32 to calNormPixel for Korean and 28 for any other language; the close button
            // uses the same split.
            if (locale.contains("ko")) {
                checkBoxTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(), 32, false));
            } else {
                checkBoxTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(), 28, false));
            }
            checkBoxTv.setTypeface(Typeface.DEFAULT);
            checkBoxTv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            checkBoxTv.setTextColor(Color.parseColor("#ffffff"));
            checkBoxTv.setText(LanguageUtil.getInstance(getActivity()).getMessageByLocale(LanguageUtil.STOP_SHOW_AGAIN_TODAY));
            checkBoxTv.setPadding(0, 0, 0, 0);

            landingBtn = new Button(getActivity());
            LinearLayout.LayoutParams landingBtnPara = new LinearLayout.LayoutParams(LiveOpsCommonFormat.convertPixelToDP(getActivity(), 192, true), LiveOpsCommonFormat.convertPixelToDP(getActivity(), 63, true));
            landingBtnPara.gravity = Gravity.CENTER_VERTICAL;
            landingBtn.setLayoutParams(landingBtnPara);
            landingBtn.setGravity(Gravity.CENTER);
            landingBtn.setBackgroundDrawable(btn_long_states);
            // Empty text, including the fixed label cleared in the constructor, falls back to the
            // locale's LANDING_BTN message.
            if (!buttonText.isEmpty()) {
                landingBtn.setText(buttonText);
            } else {
                landingBtn.setText(LanguageUtil.getInstance(getActivity()).getMessageByLocale(LanguageUtil.LANDING_BTN));
            }
            landingBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(), 28, false));
            landingBtn.setTextColor(Color.parseColor("#ffffff"));
            landingBtn.setPadding(0, 0, 0, 0);
            landingBtn.setOnClickListener(landingBtnClickLisetner);

            cancelBtn = new Button(getActivity());
            LinearLayout.LayoutParams cancelRlPara = new LinearLayout.LayoutParams(LiveOpsCommonFormat.convertPixelToDP(getActivity(), 122, true), LiveOpsCommonFormat.convertPixelToDP(getActivity(), 63, true));
            cancelRlPara.gravity = Gravity.CENTER_VERTICAL;
            cancelRlPara.rightMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(), 20, true);
            cancelRlPara.leftMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(), 14, true);
            cancelBtn.setLayoutParams(cancelRlPara);
            cancelBtn.setGravity(Gravity.CENTER);
            cancelBtn.setBackgroundDrawable(btn_short_states);
            cancelBtn.setText(LanguageUtil.getInstance(getActivity()).getMessageByLocale(LanguageUtil.CLOSE_BTN_TEXT));
            cancelBtn.setTextColor(Color.parseColor("#ffffff"));
            if (locale.contains("ko")) {
                cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(), 32, false));
            } else {
                cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(), 28, false));
            }
            cancelBtn.setPadding(0, 0, 0, 0);
            cancelBtn.setOnClickListener(cancelBtnClickListner);

            inputLayout.addView(checkBox);
            inputLayout.addView(checkBoxTv);
            inputLayout.addView(landingBtn);
            inputLayout.addView(cancelBtn);

            popupIvContainer.addView(popupIv);
            imageScrollView.addView(popupIvContainer);
            contentsContainerLl.addView(imageScrollView);
            contentsContainerLl.addView(inputLayout);
            contentsContainerFl.addView(contentsContainerLl);
            return contentsContainerFl;
        } catch (Exception e) {
            dismissProgressDialog();
            Log.e("LiveOps", "Live Popup Layout Error: " + e.getMessage().toString());
            return null;
        }
    }

    /**
     * Builds the web layout: a JavaScript-enabled WebView above a bar with back and forward
     * arrows, a spacer, the checkbox pair and the close button. No landing button is created here.
     * The finally block dismisses any progress dialog of this instance whether or not the build
     * succeeds.
     */
    private View getContainerForWebView() {
        try {

            FrameLayout contentsContainerFl = new FrameLayout(getActivity());
            FrameLayout.LayoutParams contentsContainerFlParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            contentsContainerFl.setLayoutParams(contentsContainerFlParams);

            LinearLayout contentsContainerLl = new LinearLayout(getActivity());
            contentsContainerLl.setOrientation(LinearLayout.VERTICAL);
            FrameLayout.LayoutParams contentsContainerLlParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            contentsContainerLl.setLayoutParams(contentsContainerLlParams);

            LinearLayout webViewContainer = new LinearLayout(getActivity());
            webViewContainer.setBackgroundColor(Color.TRANSPARENT);
            LinearLayout.LayoutParams webLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
            webViewContainer.setLayoutParams(webLayoutParams);


            // Assigned to the static field, replacing the WebView of any earlier popup.
            popup_webview = new WebView(getActivity());
            LinearLayout.LayoutParams popupParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            popup_webview.setLayoutParams(popupParam);
            popup_webview.setVerticalScrollBarEnabled(false);
            popup_webview.setHorizontalScrollBarEnabled(false);
            popup_webview.setBackgroundColor(Color.WHITE);
            popup_webview.getSettings().setJavaScriptEnabled(true);

            popup_webview.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    // Progress is multiplied by 100 because the activity window progress scale
                    // runs to 10000. For example, 50% becomes 5000.
                    activity.setProgress(progress * 100);
                }
            });

            // The client keeps link navigation inside this WebView and refreshes the arrow images
            // each time a page finishes.
            popup_webview.setWebViewClient(new LiveOpsWebViewClient());

            popup_webview.loadUrl(webPageUrl);

            LinearLayout inputLayout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout
                    .LayoutParams.MATCH_PARENT, LiveOpsCommonFormat.convertPixelToDP(getActivity(), 80, true));
            inputLayout.setLayoutParams(rowParams);
            inputLayout.setBackgroundColor(Color.parseColor("#262626"));
            inputLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams backBtnParam = new LinearLayout.LayoutParams(LiveOpsCommonFormat.convertPixelToDP(getActivity(), 60, true), LiveOpsCommonFormat.convertPixelToDP(getActivity(), 60, true));
            backBtnParam.gravity = Gravity.CENTER_VERTICAL;
            backBtnParam.leftMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(), 10, true);
            backBtn = new ImageView(getActivity());
            // Both arrows start in their disabled look until onPageFinished checks the WebView's
            // history.
            backBtn.setImageBitmap(LeftOff);
            backBtn.setLayoutParams(backBtnParam);
            backBtn.setScaleType(ImageView.ScaleType.FIT_XY);
            backBtn.setOnClickListener(backBtnOnClick);

            LinearLayout.LayoutParams forwardBtnParam = new LinearLayout.LayoutParams(LiveOpsCommonFormat.convertPixelToDP(getActivity(), 60, true), LiveOpsCommonFormat.convertPixelToDP(getActivity(), 60, true));
            forwardBtnParam.gravity = Gravity.CENTER_VERTICAL;
            forwardBtnParam.leftMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(), 20, true);
            forwardBtn = new ImageView(getActivity());
            forwardBtn.setImageBitmap(RightOff);
            forwardBtn.setLayoutParams(forwardBtnParam);
            forwardBtn.setScaleType(ImageView.ScaleType.FIT_XY);
            forwardBtn.setOnClickListener(forwardBtnOnClick);

            // The weight-1 spacer pushes the checkbox, label and close button to the right end of
            // the bar.
            View emptyView = new View(getActivity());
            LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            emptyView.setLayoutParams(emptyParams);

            LinearLayout.LayoutParams checkBoxParam = new LinearLayout.LayoutParams(LiveOpsCommonFormat.convertPixelToDP(getActivity(), 60, true), LiveOpsCommonFormat.convertPixelToDP(getActivity(), 60, true));
            checkBoxParam.gravity = Gravity.CENTER_VERTICAL;
            checkBox = new CustomCheckBox(getActivity());
            checkBox.setLayoutParams(checkBoxParam);
            checkBox.setScaleType(ImageView.ScaleType.FIT_XY);

            // Unlike the image layout, the label wraps its text here instead of filling the
            // remaining width, since the spacer already takes that space.
            LinearLayout.LayoutParams checkBoxTvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LiveOpsCommonFormat.convertPixelToDP(getActivity(), 60, true));
            checkBoxTvParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            checkBoxTvParams.leftMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(), 12, true);
            checkBoxTvParams.rightMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(), 30, true);
            checkBoxTv = new TextView(getActivity());
            checkBoxTv.setLayoutParams(checkBoxTvParams);
            if (locale.contains("ko")) {
                checkBoxTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(), 32, false));
            } else {
                checkBoxTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(), 28, false));
            }
            checkBoxTv.setTypeface(Typeface.DEFAULT);
            checkBoxTv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            checkBoxTv.setTextColor(Color.parseColor("#ffffff"));
            checkBoxTv.setText(LanguageUtil.getInstance(getActivity()).getMessageByLocale(LanguageUtil.STOP_SHOW_AGAIN_TODAY));
            checkBoxTv.setPadding(0, 0, 0, 0);

            cancelBtn = new Button(getActivity());
            LinearLayout.LayoutParams cancelRlPara = new LinearLayout.LayoutParams(LiveOpsCommonFormat.convertPixelToDP(getActivity(), 122, true), LiveOpsCommonFormat.convertPixelToDP(getActivity(), 63, true));
            cancelRlPara.gravity = Gravity.CENTER_VERTICAL;
            cancelRlPara.rightMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(), 20, true);
            cancelBtn.setLayoutParams(cancelRlPara);
            cancelBtn.setGravity(Gravity.CENTER);
            cancelBtn.setBackgroundDrawable(btn_short_states);
            cancelBtn.setText(LanguageUtil.getInstance(getActivity()).getMessageByLocale(LanguageUtil.CLOSE_BTN_TEXT));
            cancelBtn.setTextColor(Color.parseColor("#ffffff"));
            if (locale.contains("ko")) {
                cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(), 32, false));
            } else {
                cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(), 28, false));
            }
            cancelBtn.setPadding(0, 0, 0, 0);
            cancelBtn.setOnClickListener(cancelBtnClickListner);

            webViewContainer.addView(popup_webview);
            inputLayout.addView(backBtn);
            inputLayout.addView(forwardBtn);
            inputLayout.addView(emptyView);
            inputLayout.addView(checkBox);
            inputLayout.addView(checkBoxTv);
            inputLayout.addView(cancelBtn);
            contentsContainerLl.addView(webViewContainer);
            contentsContainerLl.addView(inputLayout);
            contentsContainerFl.addView(contentsContainerLl);
            return contentsContainerFl;
        } catch (Exception e) {
            Log.e("LiveOps", "Live Popup Layout Error: " + e.getMessage().toString());
            return null;
        } finally {
            dismissProgressDialog();
        }

    }

    /**
     * Activity used for every view, dialog, preference and database call. setActivity replaces it
     * for all later calls.
     */
    public Activity getActivity() {
        return this.activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Fires onPopupClick on the main thread first, then runs onUserClickPopup 400 ms later on the
     * activity's main looper. If anything here throws, the campaign's conversion column is still
     * updated through PopupHistoryDAO.
     */
    private OnClickListener landingBtnClickLisetner = new OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                if (PopUpHandler.mLiveOpsPopupEventListener != null && activity != null) {
                    Handler mainHandler = new Handler(activity.getMainLooper());
                    try {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                PopUpHandler.mLiveOpsPopupEventListener.onPopupClick();
                            }
                        });
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }

                // Without an activity no handler can be made, so the link is not followed.
                if (activity == null) {
                    Log.e("LiveOps", "LiveOps Popup Activity is null");
                    return;
                }

                Handler mHandler = new Handler(activity.getMainLooper());
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        onUserClickPopup();
                    }
                }, 400);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("LiveOps", "error: " + e.getMessage().toString());
                PopupHistoryDAO.getDAO(getActivity()).updateDoConversionTrueCol(spaceId, campaignId);
            }
        }
    };

    /**
     * Closes this popup, then either shows the next queued campaign or, when the queue is null or
     * empty, clears PopUpHandler's static state and dismisses its dialog. The listener's
     * onCancelPopupBtnClick runs afterwards on the main thread.
     */
    private OnClickListener cancelBtnClickListner = new OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                PopUpHandler.closePopup();
                dismissProgressDialog();

                // The head is removed before it is shown, so each close shrinks the queue by one.
                if (PopUpHandler.currentPopupCpList != null && PopUpHandler.currentPopupCpList.size() > 0) {
                    LiveOpsPopupCampaign currentPopupCp = PopUpHandler.currentPopupCpList.get(0);
                    PopUpHandler.currentPopupCpList.remove(0);
                    PopUpHandler.showPopup(PopUpHandler.dialogOpenner, PopUpHandler.currentPlacementType, PopUpHandler.currentSpaceId, currentPopupCp, PopUpHandler.callback);

                } else {
                    // With nothing queued, the static references to the campaign, opener, queue
                    // and dialog are all dropped.
                    PopUpHandler.currentPopupCp = null;
                    PopUpHandler.dialogOpenner = null;
                    PopUpHandler.currentPopupCpList = null;
                    if (PopUpHandler.popupDialog != null) {
                        PopUpHandler.popupDialog.dismiss();
                    }
                    PopUpHandler.popupDialog = null;
                }
                if (PopUpHandler.mLiveOpsPopupEventListener != null && activity != null) {
                    Handler mainHandler = new Handler(activity.getMainLooper());
                    try {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                PopUpHandler.mLiveOpsPopupEventListener.onCancelPopupBtnClick();
                            }
                        });
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    private void closePopupForUnity() {

        boolean usePauseAPI = false;
        if (usePauseAPI) {
            LiveOpsLogger.logging(activity.getApplicationContext(), "LiveOps", "Unity >> close current popup", LiveOpsLogger.LOG_D, true);
            PopUpHandler.backupPopupForUnity();
        }
    }

    /**
     * Carries out the campaign link. Type 1 opens the tracking domain with a conversion flag, type
     * 2 follows a deep link or delivers JSON data, and any other type does nothing.
     */
    private void onUserClickPopup() {

        if (noticeLinkType == 1) { // URL
            RequestParameter parameter = RequestParameter.getATRequestParameter(getActivity());

            // Base of the landing address. The query string with app key, ck, advertising ID, user
            // number and conversion flag is appended below.
            String landingUrlStr = LiveOpsNetConfiguration.POPUP_TRACKING_DOMAIN;

            // -- get demo info from preferences
            SharedPreferences demoPref = getActivity().getSharedPreferences("persistantDemoForTracking", Context.MODE_PRIVATE);
            // The user number comes from the persistantDemoForTracking preferences; when it is
            // absent, an empty usn parameter is sent.
            String usn = demoPref.getString("userId", null);
            if (usn == null) {
                usn = "";
            }

            // No history row gives true, a row whose conversion flag is 1 gives false, and any
            // other flag value gives true. For example, a campaign shown but never clicked has a
            // row with a flag other than 1 and sends doConversion=true.
            boolean doConversion = false;
            PopupHistoryModel cpHistory = PopupHistoryDAO.getDAO(getActivity()).getSingleCampaignHistory(spaceId, campaignId);
            if (cpHistory == null) {
                doConversion = true;
            } else {
                if (cpHistory.getIsDoConversionTrue() == 1)
                    doConversion = false;
                else doConversion = true;
            }


            // With a stored advertising ID, the URL is built right away. When the stored ID is
            // empty, it is fetched asynchronously and the URL is built in the callback instead.
            final String google_ad_id_ = LiveOpsCommonDAO.getInstance().getAdid(getActivity());
            // Final copies let the asynchronous ID callback read these values after this method
            // has returned.
            final String _usn = usn;
            final boolean _doConversion = doConversion;
            final String _landingBaseUrl = landingUrlStr;
            if (!google_ad_id_.equals("")) {
                if (doConversion) {
                    landingUrlStr += "?ak=" + parameter.getAppkey() + "&ck=" + ck + "&agreement_key=" + google_ad_id_ + "&usn=" + Uri.encode(usn) + "&doConversion=true";
                } else {
                    landingUrlStr += "?ak=" + parameter.getAppkey() + "&ck=" + ck + "&agreement_key=" + google_ad_id_ + "&usn=" + Uri.encode(usn) + "&doConversion=false";
                }
                LiveOpsLogger.logging(getActivity(), "LiveOps", "LiveOps > popup landing url : " + landingUrlStr, LiveOpsLogger.LOG_D, true);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrlStr));
                // The conversion column is updated before startActivity, so the record does not
                // depend on the viewer launching.
                PopupHistoryDAO.getDAO(getActivity()).updateDoConversionTrueCol(spaceId, campaignId);
                getActivity().startActivity(i);
                closePopupForUnity();
            } else {
                DeviceIDManger.getInstance(getActivity()).getAndroidADID(getActivity(), new AdvertisingIdClient.ADIDCallbackListener() {


                    @Override
                    public void onResult(AdvertisingIdClient.AdInfo adInfo) {
                        // A null adInfo leaves the popup in place with no landing page opened;
                        // only an error is logged.
                        if (adInfo != null) {
                            String _landingUrlStr = _landingBaseUrl;
                            if (_doConversion) {
                                _landingUrlStr += "?ak=" + parameter.getAppkey() + "&ck=" + ck + "&agreement_key=" + adInfo.getId() + "&usn=" + Uri.encode(_usn) + "&doConversion=true";
                            } else {
                                _landingUrlStr += "?ak=" + parameter.getAppkey() + "&ck=" + ck + "&agreement_key=" + adInfo.getId() + "&usn=" + Uri.encode(_usn) + "&doConversion=false";
                            }
                            LiveOpsLogger.logging(getActivity(), "LiveOps", "LiveOps > popup landing url : " + _landingUrlStr, LiveOpsLogger.LOG_D, true);
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(_landingUrlStr));

                            PopupHistoryDAO.getDAO(getActivity()).updateDoConversionTrueCol(spaceId, campaignId);
                            getActivity().startActivity(i);
                            closePopupForUnity();
                        } else {
                            Log.e("LiveOps", "@trackPopupClick: google_ad_id is null");
                        }
                    }
                });
            }

        } else if (noticeLinkType == 2){ // Deep link
           // Deep-link clicks are reported through the tracking manager before the link is
           // followed; URL clicks are counted through the tracking domain instead.
           httpManager.trackPopupClick(getActivity(), ck, spaceId, campaignId);
            try {
                // deepLinkUrl takes priority; deepLink is used only when deepLinkUrl is null or
                // empty.
                if (deepLinkUrl != null && deepLinkUrl.isEmpty() == false) {
                    LiveOpsLogger.logging(getActivity(), "LiveOps", "Deeplink URL: " + deepLinkUrl, LiveOpsLogger.LOG_D, true);
                    // An http or https address opens with a plain view intent; any other scheme is
                    // also marked browsable before launch. Failures in either branch are logged
                    // and swallowed.
                    if (deepLinkUrl.startsWith("http://") == true || deepLinkUrl.startsWith("https://") == true) {   // Deep link - URL
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(deepLinkUrl));
                            getActivity().startActivity(i);
                            closePopupForUnity();
                        } catch (Exception e) {
                            Log.e("LiveOps", "LiveOps Popup >> Deeplink URL: " + deepLinkUrl + " >> Error: " + e.getMessage().toString());
                        }
                    } else {    // Deep link - Shema
                        try {
                            Intent i = new Intent();
                            i.setAction(Intent.ACTION_VIEW);
                            i.addCategory(Intent.CATEGORY_BROWSABLE);
                            i.setData(Uri.parse(deepLinkUrl));
                            getActivity().startActivity(i);
                            closePopupForUnity();
                        } catch (Exception e) {
                            Log.e("LiveOps", "LiveOps Popup >> Deeplink Shema: " + deepLinkUrl + " >> Error: " + e.getMessage().toString());
                        }
                    }

                } else {
                    // A deepLink that parses as a JSON object is handed to the listener; anything
                    // else is treated as a scheme URI and opened.
                    try {
                        // Throws JSONException when the deep link is a schema rather than JSON data
                        JSONObject deeplinkJsonObj = new JSONObject(deepLink);
                        LiveOpsLogger.logging(getActivity(), "LiveOps", "Deeplink JSON: " + deepLink, LiveOpsLogger.LOG_D, true);
                        // With no listener or no activity, the JSON data is dropped without any
                        // further action.
                        if (callback != null && activity != null) {
                            Handler mainHandler = new Handler(activity.getMainLooper());
                            try {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        callback.onReceiveDeeplinkData(deepLink);
                                    }
                                });
                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        Log.d("LiveOps", "Deeplink schema: " + deepLink);
                        try {
                            Intent i = new Intent();
                            i.setAction(Intent.ACTION_VIEW);
                            i.addCategory(Intent.CATEGORY_BROWSABLE);
                            i.setData(Uri.parse(deepLink));
                            getActivity().startActivity(i);
                            closePopupForUnity();
                        } catch (Exception e1) {
                            Log.e("LiveOps", "IgawLiveOpsPushMessageLauncherActivity >> Deeplink Shema: " + deepLink + " >> Error: " + e.getMessage().toString());
                        }
                    }
                }
            } catch (ActivityNotFoundException e) {
                Log.e("LiveOps", "Deeplink URL: Wrong format! >> Error: " + e.getMessage().toString());
                PopupHistoryDAO.getDAO(getActivity()).updateDoConversionTrueCol(spaceId, campaignId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records one impression. It appends the current time to the day and hour lists kept in the
     * campaign's history JSON and writes impression data for tracking. It then inserts or updates
     * the history row with new counts. Every exception is printed and swallowed, so a failure here
     * does not stop the popup from showing.
     */
    private void addImpression(Context context, String conversion_key, String spaceId, String campaignId) {
        try {
            Calendar mDateAndTime = Calendar.getInstance();
            String createdAt = "";
            // Server time is used when a context exists; otherwise LiveOpsUtils builds the
            // timestamp.
            if (context != null){
                createdAt = CommonHelper.GetKSTServerTimeAsString(context);
            }else{
                createdAt = LiveOpsUtils.GetKSTCreateAtAsString();
            }


            boolean isFirstTime = false;

            PopupHistoryModel cpHistory = PopupHistoryDAO.getDAO(context).getSingleCampaignHistory(spaceId, campaignId);
            // Device time in the history format; it is both the value appended to the lists and
            // the new last-shown time.
            String last_time_shown = PopUpHandler.DB_DATE_FORMAT.format(mDateAndTime.getTime());

            JSONObject todayObj = new JSONObject();
            JSONArray dateHistoryArray = new JSONArray();
            JSONArray hourHistoryArray = new JSONArray();
            // Without a history row this is the first impression; with a row it is first unless
            // the row's first-impression flag is 1.
            if (cpHistory == null) {
                isFirstTime = true;
            } else {
                if (cpHistory.getIsFirstTimeImpression() == 1)
                    isFirstTime = false;
                else
                    isFirstTime = true;

                try {
                    String lastShownTime_str = cpHistory.getLast_time_shown();
                    Calendar lastShownTime_Cal = Calendar.getInstance();
                    lastShownTime_Cal.setTime(LiveOpsUtils.StringDateToDate(lastShownTime_str));

                    // A list carries over only within its period: the day list survives when the
                    // last showing was on the same calendar day, and the hour list only when it
                    // was also in the same hour. For example, last shown at 14:05 today and now
                    // 14:40 keeps both lists; now 15:10 keeps the day list and starts the hour
                    // list anew; last shown yesterday starts both anew.
                    boolean sameDate = ((mDateAndTime.get(Calendar.YEAR) == lastShownTime_Cal.get(Calendar.YEAR)) && (mDateAndTime.get(Calendar.DAY_OF_YEAR) == lastShownTime_Cal.get(Calendar.DAY_OF_YEAR)));
                    if (sameDate) {
                        JSONObject historyObj = new JSONObject(cpHistory.get_notice_history());
                        dateHistoryArray = historyObj.getJSONArray("popup_shown_date_history");
                        boolean sameHour = (mDateAndTime.get(Calendar.HOUR_OF_DAY) == lastShownTime_Cal.get(Calendar.HOUR_OF_DAY));
                        if (sameHour) {
                            hourHistoryArray = historyObj.getJSONArray("popup_shown_hour_history");
                        }
                    }
                } catch (JSONException e) {
                    // A JSON failure keeps any list read before it; the other list starts empty
                    // with this impression.
                    Log.e("LiveOps", "Fail to get popup impression history : " + e.getMessage().toString());
                    e.printStackTrace();
                }
            }


            if (isFirstTime) {
                LiveOpsLogger.logging(context, "LiveOps", String.format("Add impression for Adbrix for the first time CK = %s, spaceId = %s, creatAt = %s", conversion_key, spaceId, createdAt), LiveOpsLogger.LOG_I, true);
            } else {
                LiveOpsLogger.logging(context, "LiveOps", String.format("Add new impression for Adbrix CK = %s, spaceId = %s, creatAt = %s", conversion_key, spaceId, createdAt), LiveOpsLogger.LOG_I, true);

            }

            // isFirstTime is passed along so the tracking record can tell a first impression from
            // a repeat.
            TrackingActivitySQLiteDB.getInstance(context).setImpressionData(context, 0, 0, spaceId, createdAt, conversion_key, isFirstTime);


            try {
                // The same timestamp goes into both lists, so each list holds one entry per
                // impression within its day or hour.
                dateHistoryArray.put(last_time_shown);
                hourHistoryArray.put(last_time_shown);
                todayObj.put("popup_shown_date_history", dateHistoryArray);
                todayObj.put("popup_shown_hour_history", hourHistoryArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // A new campaign gets a row holding this first showing. An existing row gets its total
            // count raised by one. Its session count is also raised by one when the stored session
            // index and start time match PushServiceImpl's, and is reset to 1 otherwise. For
            // example, a stored session count of 3 becomes 4 in the same session but 1 in a new
            // one.
            if (cpHistory == null) {
                PopupHistoryDAO.getDAO(context).insertSingleCpHistory(spaceId, campaignId, last_time_shown, todayObj.toString());
            } else {
                int previous_sessionIndex = cpHistory.getPrevious_sessionIndex();
                long previous_start_session_time = cpHistory.getPrevious_start_session_time();

                if (previous_sessionIndex == PushServiceImpl.sessionIndex && previous_start_session_time == PushServiceImpl.startSessionTime) {
                    PopupHistoryDAO.getDAO(context).updateSingleCpHistory(spaceId, campaignId, cpHistory.getNotice_count() + 1, last_time_shown, todayObj.toString(), cpHistory.get_notice_session_count() + 1);
                } else {
                    PopupHistoryDAO.getDAO(context).updateSingleCpHistory(spaceId, campaignId, cpHistory.getNotice_count() + 1, last_time_shown, todayObj.toString(), 1);
                }
            }
            LiveOpsLogger.logging(getActivity(), "LiveOps", "Update todayObj.toString(): " + todayObj.toString(), LiveOpsLogger.LOG_I, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs the checkbox built by getRootView. A ticked box stores the campaign's show-today
     * option as 0; an unticked box leaves the stored value unchanged.
     */
    public void checkPopupState() {
        if (checkBox.isChecked()) {
            PopupHistoryDAO.getDAO(getActivity()).updateShowTodayOption(spaceId, campaignId, 0);
        }
    }
    /**
     * Closes any earlier dialog of this instance first, then opens a new one unless the activity
     * is finishing. All exceptions are ignored, so a failure just means no dialog appears.
     */
    public void showProgressDialog(String message, boolean cancelable) {
        try {
            dismissProgressDialog();

            if(!getActivity().isFinishing())
            {
                commonProgressDialog = new LiveOpsUtils.CommonProgressDialog(getActivity(), commonDialogStyle);
                commonProgressDialog.setCancelable(cancelable);
                commonProgressDialog.show();
            }

        } catch (Exception e) {

        }
    }

    /**
     * Can be called repeatedly: the field is cleared after dismissing, so a second call finds null
     * and does nothing. If dismiss throws, the error is ignored and the field stays set.
     */
    private void dismissProgressDialog() {
        try {
            if (commonProgressDialog != null) {
                commonProgressDialog.dismiss();
                commonProgressDialog = null;
            }
        } catch (Exception e) {

        }
    }

    private class LiveOpsWebViewClient extends WebViewClient {
        /**
         * Returning false lets the WebView load tapped links itself rather than handing them to
         * another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favIcon) {
        }

        /**
         * After every page load, each arrow shows its enabled bitmap only when the WebView has
         * history in that direction; with no WebView, both show disabled.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            try {
                if (popup_webview != null) {
                    if (popup_webview.canGoBack()) {
                        if (backBtn != null)
                            backBtn.setImageBitmap(LeftOn);
                    } else {
                        if (backBtn != null)
                            backBtn.setImageBitmap(LeftOff);
                    }

                    if (popup_webview.canGoForward()) {
                        if (forwardBtn != null)
                            forwardBtn.setImageBitmap(RightOn);
                    } else {
                        if (forwardBtn != null)
                            forwardBtn.setImageBitmap(RightOff);
                    }
                } else {
                    if (backBtn != null)
                        backBtn.setImageBitmap(LeftOff);
                    if (forwardBtn != null)
                        forwardBtn.setImageBitmap(RightOff);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Moves the WebView back one page when it has history; otherwise the tap does nothing. The
     * arrow images are refreshed by onPageFinished once the navigation loads.
     */
    private OnClickListener backBtnOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                if (popup_webview != null && popup_webview.canGoBack()) {
                    popup_webview.goBack();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Forward counterpart of the back handler; it does nothing when there is no forward history.
     */
    private OnClickListener forwardBtnOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                if (popup_webview != null && popup_webview.canGoForward()) {
                    popup_webview.goForward();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
