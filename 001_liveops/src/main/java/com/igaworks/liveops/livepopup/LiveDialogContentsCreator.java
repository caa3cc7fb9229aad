/*
 * Builds the view shown inside a live-ops popup for one campaign and wires up its buttons. The
 * constructor copies the campaign's display and link settings and loads the button backgrounds,
 * then getRootView assembles either an image layout or a web-page layout above a bottom bar with a
 * "stop today" checkbox, a landing button and a close button. Impressions are written to the popup
 * history store and to an impression tracker, either as soon as the web layout is built or once
 * the image has downloaded. Closing the popup or failing to load the image pops the head of
 * PopUpHandler's shared campaign list and shows that campaign next. popup_webview and httpManager
 * are static, so each new instance replaces the ones left by the previous instance.
 */
package com.igaworks.liveops.livepopup;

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
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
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

import com.igaworks.core.DeviceIDManger;
import com.igaworks.core.RequestParameter;
import com.igaworks.liveops.dao.ImpressionTrackingForAdbrix;
import com.igaworks.liveops.dao.PopupHistoryDAO;
import com.igaworks.liveops.model.LiveOpsPopupCampaign;
import com.igaworks.liveops.model.PopupHistoryModel;
import com.igaworks.liveops.net.LiveOpsNetConfiguration;
import com.igaworks.liveops.net.PopupTrackingHttpManager;
import com.igaworks.liveops.utils.LanguageUtil;
import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.liveops.utils.LiveOpsUtils;
import com.igaworks.util.image.ImageCacheFactory;
import com.igaworks.util.image.ImageDownloadAsyncCallback;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance only yields a usable view after getRootView runs, because the checkbox and buttons
 * that later callbacks and checkPopupState read are created inside the layout builders.
 */
public class LiveDialogContentsCreator {

	/**
	 * Used for every view, preference lookup, DAO call and progress dialog; setActivity can swap
	 * it after construction.
	 */
	private  Activity activity;
	/**
	 * Rebuilt on each getRootView call, so calling getRootView twice produces two separate view
	 * trees.
	 */
	protected FrameLayout containerLayout;

	protected LinearLayout contentsMainLl;
	protected LinearLayout popupIvContainer;
	protected ImageView popupIv;
	/**
	 * Static, so it holds the web view of whichever instance most recently built a web layout.
	 */
	public static WebView popup_webview;

	protected TextView checkBoxTv;
	/**
	 * These controls are reassigned by whichever layout builder ran last; they stay null until
	 * getRootView has built a layout.
	 */
	protected CustomCheckBox checkBox;
	protected Button landingBtn;
	protected Button cancelBtn;
	protected Bitmap pressed_btn_bg;
	protected Bitmap normal_btn_bg;
	
	/**
	 * The two state lists use the same pair of bitmaps: the long one backs the landing button and
	 * the short one backs the close button.
	 */
	private StateListDrawable btn_long_states;
	private StateListDrawable btn_short_states;
	
	/**
	 * 0 selects the image layout, 1 the web layout, and any other value closes the popup without
	 * building a view.
	 */
	private int noticeViewType;
	/**
	 * 0 hides the landing button, 1 opens the tracking URL, and 2 follows the deep link; any other
	 * value makes a click do nothing.
	 */
	private int noticeLinkType;
	private String buttonText;
	private String img;
	private String webPageUrl;
	private String linkUrl;
	private String deepLink;
	private String deepLinkUrl;
	/**
	 * Sent as the conversion key to the impression tracker and as the ck query parameter of the
	 * landing URL.
	 */
	private String ck;
	private String spaceId;
	private String campaignId;
	/**
	 * When false, getRootView hides the checkbox and its label.
	 */
	private boolean stopTodayOption;
	
	/**
	 * May be null; every use checks it first.
	 */
	private LiveOpsDeepLinkEventListener callback;
		
	
	private String imageUrl;
	private int placementType;
	
	private static final String liveOpsTestLablel = "LiveOps";

	private LiveOpsUtils.CommonProgressDialog commonProgressDialog;
	/**
	 * Stays 0 until initValue reads the configured style. Progress dialogs are created with this
	 * value.
	 */
	private int commonDialogStyle = 0;

	/**
	 * Static and recreated by every constructor call, so all instances share the most recent
	 * tracker.
	 */
	private static PopupTrackingHttpManager httpManager;
	
	/**
	 * Copies the campaign settings and then runs initValue, which must finish before getRootView
	 * because the builders use the state-list drawables and the dialog style. getButtonText must
	 * not return null, because the constructor calls equals on it and the builders call isEmpty.
	 */
	public  LiveDialogContentsCreator(Activity activity, int placementType, String spaceId, LiveOpsPopupCampaign currentPopupCp, LiveOpsDeepLinkEventListener cb){
		this.activity = activity;
		this.placementType = placementType;
		this.noticeViewType = currentPopupCp.getNoticeViewType();
		this.img = currentPopupCp.getImg();
		this.webPageUrl = currentPopupCp.getWebPageUrl();
		
		if(currentPopupCp.getButtonText().equals("바로가기"))
			this.buttonText = "";
		
		this.buttonText = currentPopupCp.getButtonText();
		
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
	}
	
	/**
	 * Returns null only for an unknown view type, after closing the popup. Any exception while
	 * building is printed and the container is still returned, possibly empty.
	 */
	public View getRootView(){
		containerLayout = new FrameLayout(getActivity());

		try{
			LiveOpsLogger.logging(getActivity(), liveOpsTestLablel, String.format("NoticeType: %s", (noticeViewType == 0) ? "Image" : (noticeViewType == 1) ? "Web" : "Error"), LiveOpsLogger.LOG_D, true);
			
			// Add impression when webView or Image popup is shown
			if(noticeViewType == 1){
				containerLayout.addView(getContainerForWebView());
				// Web impressions are recorded here as soon as the layout exists, whereas image
				// impressions wait for the download callback so a failed image never counts.
				addImpression(getActivity(), ck, spaceId, campaignId);
			}else if(noticeViewType == 0){  
				containerLayout.addView(getContainerForImage());
			}else{
				PopUpHandler.closePopup();
				return null;
			}

			LiveOpsLogger.logging(getActivity(), liveOpsTestLablel, String.format("stopTodayOption: %s", stopTodayOption), LiveOpsLogger.LOG_I, true);
			// INVISIBLE rather than GONE keeps the checkbox's space, so the weighted label and the
			// buttons keep their positions.
			if( stopTodayOption == false){
				checkBox.setVisibility(Button.INVISIBLE);
				checkBoxTv.setVisibility(Button.INVISIBLE);
			}
			
			LiveOpsLogger.logging(getActivity(), liveOpsTestLablel, String.format("Button text: %s", (buttonText.isEmpty())?"Empty":buttonText), LiveOpsLogger.LOG_D, true);

			LiveOpsLogger.logging(getActivity(), liveOpsTestLablel, String.format("noticeLinkType: %s", (noticeLinkType == 0)?"링크없음":(noticeLinkType == 1)?"URL":"deeplink"), LiveOpsLogger.LOG_I, true);
			// Only the button is hidden. The image container keeps its click listener, but that
			// listener does nothing for link type 0.
			if(noticeLinkType == 0){
				landingBtn.setVisibility(Button.INVISIBLE);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}

		return containerLayout;
	}
	
	private void intiLayout(){
		
	}
	
	/**
	 * If loading the bitmaps throws, the error is logged and the state lists may be left null or
	 * partly filled. The dialog style is read outside the try, so it is always updated.
	 */
	private void initValue(){
		try{
			httpManager = new PopupTrackingHttpManager();
			LanguageUtil.getInstance(getActivity()).setMessageByLocale();
			
			// The bitmap named "pressed" is stored in pressed_btn_bg and the "normal" one in
			// normal_btn_bg.
			pressed_btn_bg = LiveOpsUtils.getResource(getActivity(), false,"btn_long_pressed.png");
			normal_btn_bg = LiveOpsUtils.getResource(getActivity(), false,"btn_long_normal.png");
			
			btn_long_states = new StateListDrawable();
			// A StateListDrawable uses the first entry whose states match. The empty state array
			// matches every state, so it must come after the pressed entry or the pressed image
			// would never show.
			btn_long_states.addState(new int[] { android.R.attr.state_pressed}, new BitmapDrawable(getActivity().getResources(), pressed_btn_bg));
			btn_long_states.addState(new int[] {  }, new BitmapDrawable(getActivity().getResources(), normal_btn_bg));
			
			btn_short_states = new StateListDrawable();
			btn_short_states.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(getActivity().getResources(), pressed_btn_bg));
			btn_short_states.addState(new int[] {  }, new BitmapDrawable(getActivity().getResources(), normal_btn_bg));
		}catch (Exception e) {
			Log.e(liveOpsTestLablel, "Create live dialog error: " +e.getMessage().toString());
		}
		
		commonDialogStyle = LiveOpsUtils.getDialogStyle(getActivity());
	}
	
	/**
	 * Shows a progress dialog, starts the image download and returns the finished layout at once,
	 * before the bitmap arrives. The callback later fills the image view, or closes the popup on
	 * failure. Returns null if building throws.
	 */
	private View getContainerForImage(){
		try {
			showProgressDialog("Loading image", true); 
			
			imageUrl = img;
			FrameLayout contentsContainerFl = new FrameLayout(getActivity());
			contentsContainerFl.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			LinearLayout contentsContainerLl = new LinearLayout(getActivity());
			contentsContainerLl.setOrientation(LinearLayout.VERTICAL);
			contentsContainerLl.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			LayoutParams isvParams = null;

			ScrollView imageScrollView = new ScrollView(getActivity());
			// A height of 0 with weight 1 lets the scroll view take all the height left above the
			// fixed-height bottom bar.
			isvParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, 0, 1);
			imageScrollView.setLayoutParams(isvParams);
			// Stretches the image container to the full viewport when the image is shorter than
			// the visible area, so the whole area stays clickable.
			imageScrollView.setFillViewport(true);

			popupIvContainer = new LinearLayout(getActivity());
			popupIvContainer.setId(1010);
			popupIvContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// Tapping anywhere on the image area acts like the landing button.
			popupIvContainer.setOnClickListener(landingBtnClickLisetner);

			popupIv = new ImageView(getActivity());
			LinearLayout.LayoutParams popupIvParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			popupIv.setLayoutParams(popupIvParam);
			
			 PopUpHandler.getImageDownloader(getActivity()).download(
						imageUrl, null, null, null,
						new ImageDownloadAsyncCallback(
								imageUrl,
								null,
								ImageCacheFactory
										.getInstance().get(
												"imagecache"), null) {
							@Override
							public void onResultCustom(Bitmap b) {
								
								// On a failed download the popup closes, the head of the shared
								// campaign list is removed and shown in its place, and the
								// progress dialog is dismissed.
								if (b == null) {
									Log.e(liveOpsTestLablel, "Fail to download image, url = "
											+ imageUrl);
									
									PopUpHandler.closePopup();
									
									// The list is shared static state in PopUpHandler. The head is
									// read before it is removed, so each queued campaign is shown
									// at most once through this path.
									if(PopUpHandler.currentPopupCpList != null && PopUpHandler.currentPopupCpList.size() > 0){
										LiveOpsPopupCampaign currentPopupCp = PopUpHandler.currentPopupCpList.get(0);
										PopUpHandler.currentPopupCpList.remove(0);
										PopUpHandler.showPopup(PopUpHandler.dialogOpenner, PopUpHandler.currentPlacementType, PopUpHandler.currentSpaceId, currentPopupCp, PopUpHandler.callback);
									}
									
									dismissProgressDialog();
									
								}else{
									int width = b.getWidth();
									int height = b.getHeight();
	
									 
	
									WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE); 
									Display display = wm.getDefaultDisplay();
									DisplayMetrics metrics = new DisplayMetrics();
									display.getMetrics(metrics);
									int dislayW = metrics.widthPixels;
									// The bitmap is scaled to the display width while keeping its
									// aspect ratio. The multiplication happens before the integer
									// division to keep precision: a 600x900 image on a
									// 1080-pixel-wide display becomes 1080x(900*1080/600) =
									// 1080x1620.
									Bitmap bitmapScale = Bitmap.createScaledBitmap(b,dislayW,(height*dislayW/width) ,true);
	
									popupIv.setImageBitmap(bitmapScale);
	
									// Switching the height to WRAP_CONTENT with adjusted bounds
									// makes the image view as tall as the scaled bitmap, so the
									// surrounding scroll view can scroll tall images.
									LinearLayout.LayoutParams new_popupIvParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									popupIv.setLayoutParams(new_popupIvParam);
	
									popupIv.setAdjustViewBounds(true);
									popupIv.postInvalidate();
	
									// Counted only after the scaled bitmap is set, so an
									// impression means the image was actually displayed.
									addImpression(getActivity(), ck, spaceId, campaignId);
									
									dismissProgressDialog(); 
									
								}
							}
						});

			LinearLayout inputLayout = new LinearLayout(getActivity());
			LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LiveOpsCommonFormat.convertPixelToDP(getActivity(), 80,true));
			inputLayout.setLayoutParams(rowParams);
			inputLayout.setBackgroundColor(Color.parseColor("#262626"));
			inputLayout.setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout.LayoutParams checkBoxParam = new LinearLayout.LayoutParams(LiveOpsCommonFormat.convertPixelToDP(getActivity(), 60,true), LiveOpsCommonFormat.convertPixelToDP(getActivity(), 60,true));
			checkBoxParam.gravity = Gravity.CENTER_VERTICAL;
			checkBoxParam.leftMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(), 20,true);
			checkBox = new CustomCheckBox(getActivity());
			checkBox.setLayoutParams(checkBoxParam);
			checkBox.setScaleType(ImageView.ScaleType.FIT_XY);

			// Zero width with weight 1 gives the label all the horizontal space left between the
			// checkbox and the two fixed-width buttons.
			LinearLayout.LayoutParams checkBoxTvParams = new LinearLayout.LayoutParams(0,LiveOpsCommonFormat.convertPixelToDP(getActivity(), 60,true), 1);
			checkBoxTvParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			checkBoxTvParams.leftMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(), 12,true);

			checkBoxTv = new TextView(getActivity());
			checkBoxTv.setLayoutParams(checkBoxTvParams);
			checkBoxTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(), 32, false));
			checkBoxTv.setTypeface(Typeface.DEFAULT);
			checkBoxTv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			checkBoxTv.setTextColor(Color.parseColor("#ffffff"));
			checkBoxTv.setText(LanguageUtil.getInstance(getActivity()).getMessageByLocale(LanguageUtil.STOP_SHOW_AGAIN_TODAY));
			checkBoxTv.setPadding(0, 0, 0, 0);

			landingBtn = new Button(getActivity());
			LinearLayout.LayoutParams landingBtnPara = new LinearLayout.LayoutParams(LiveOpsCommonFormat.convertPixelToDP(getActivity(), 192,true), LiveOpsCommonFormat.convertPixelToDP(getActivity(), 63,true));
			landingBtnPara.gravity = Gravity.CENTER_VERTICAL;
			landingBtn.setLayoutParams(landingBtnPara);
			landingBtn.setGravity(Gravity.CENTER);
			landingBtn.setBackgroundDrawable(btn_long_states);
			// An empty campaign text falls back to the localized default landing label.
			if(!buttonText.isEmpty())
				landingBtn.setText(buttonText);
			else
				landingBtn.setText(LanguageUtil.getInstance(getActivity()).getMessageByLocale(LanguageUtil.LANDING_BTN));
			landingBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(), 32, false));
			landingBtn.setTextColor(Color.parseColor("#ffffff"));
			landingBtn.setPadding(0, 0, 0, 0);
			landingBtn.setOnClickListener(landingBtnClickLisetner);

			cancelBtn = new Button(getActivity());
			LinearLayout.LayoutParams cancelRlPara = new LinearLayout.LayoutParams(LiveOpsCommonFormat.convertPixelToDP(getActivity(), 122,true), LiveOpsCommonFormat.convertPixelToDP(getActivity(), 63,true));
			cancelRlPara.gravity = Gravity.CENTER_VERTICAL;
			cancelRlPara.rightMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(), 20,true);
			cancelRlPara.leftMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(), 14,true);
			cancelBtn.setLayoutParams(cancelRlPara);
			cancelBtn.setGravity(Gravity.CENTER);
			cancelBtn.setBackgroundDrawable(btn_short_states);
			cancelBtn.setText(LanguageUtil.getInstance(getActivity()).getMessageByLocale(LanguageUtil.CLOSE_BTN_TEXT));
			cancelBtn.setTextColor(Color.parseColor("#ffffff"));
			cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(), 32, false));
			cancelBtn.setPadding(0, 0, 0, 0);
			cancelBtn.setOnClickListener(cancelBtnClickListner);


			// The order of addView calls sets the left-to-right order in the bar: checkbox, label,
			// landing button, close button.
			inputLayout.addView(checkBox);
			inputLayout.addView(checkBoxTv);
			inputLayout.addView(landingBtn);
			inputLayout.addView(cancelBtn);

			popupIvContainer.addView(popupIv);

			// Nesting is scroll view, then clickable container, then image; the content column
			// stacks the scroll view above the bottom bar.
			imageScrollView.addView(popupIvContainer);
			contentsContainerLl.addView(imageScrollView);
			contentsContainerLl.addView(inputLayout);

			contentsContainerFl.addView(contentsContainerLl);

			return contentsContainerFl;
		} catch (Exception e) {
			Log.e(liveOpsTestLablel, "Live Popup Layout Error: " + e.getMessage().toString());
			return null;
		}
	}
	
	/**
	 * Builds a web view that fills the space above the same bottom bar used by the image layout
	 * and starts loading webPageUrl immediately. The static popup_webview is replaced. Returns
	 * null if building throws.
	 */
	private View getContainerForWebView(){
		try {

			FrameLayout contentsContainerFl = new FrameLayout(getActivity());
			contentsContainerFl.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			LinearLayout contentsContainerLl = new LinearLayout(getActivity());
			contentsContainerLl.setOrientation(LinearLayout.VERTICAL);
			contentsContainerLl.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			LinearLayout webViewContainer = new LinearLayout(getActivity());
			webViewContainer.setBackgroundColor(Color.TRANSPARENT);
			webViewContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

			popup_webview = new WebView(getActivity());
			popup_webview.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			popup_webview.setVerticalScrollBarEnabled(false);
			popup_webview.setHorizontalScrollBarEnabled(false);
			popup_webview.setBackgroundColor(Color.WHITE);
			popup_webview.getSettings().setJavaScriptEnabled(true);
			
			popup_webview.setWebChromeClient(new WebChromeClient() {
				// Runs for each progress update of the page and forwards it to the activity's
				// window progress.
				public void onProgressChanged(WebView view, int progress) {
					// Activity progress runs from 0 to 10000, so the WebView's 0–100 progress is
					// multiplied by 100 (for example, 57% becomes 5700).
					activity.setProgress(progress * 100);
				}
			});
			
			// The client returns false from shouldOverrideUrlLoading, so links tapped in the page
			// load inside this web view instead of leaving the popup.
			popup_webview.setWebViewClient(new LiveOpsWebViewClient());
			popup_webview.loadUrl(webPageUrl); 

			// The bottom bar is built the same way as in the image layout. The fields it assigns
			// are shared, so whichever builder ran last owns them.
			LinearLayout inputLayout = new LinearLayout(getActivity());
			LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LiveOpsCommonFormat.convertPixelToDP(getActivity(),80,true));
			inputLayout.setLayoutParams(rowParams);
			inputLayout.setBackgroundColor(Color.parseColor("#262626"));
			inputLayout.setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout.LayoutParams checkBoxParam = new LinearLayout.LayoutParams(LiveOpsCommonFormat.convertPixelToDP(getActivity(), 60,true), LiveOpsCommonFormat.convertPixelToDP(getActivity(), 60,true));
			checkBoxParam.gravity = Gravity.CENTER_VERTICAL;
			checkBoxParam.leftMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(), 20,true);
			checkBox = new CustomCheckBox(getActivity());
			checkBox.setLayoutParams(checkBoxParam);
			checkBox.setScaleType(ImageView.ScaleType.FIT_XY);

			LinearLayout.LayoutParams checkBoxTvParams = new LinearLayout.LayoutParams(0,LiveOpsCommonFormat.convertPixelToDP(getActivity(), 60,true), 1);
			checkBoxTvParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			checkBoxTvParams.leftMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(), 12,true);

			checkBoxTv = new TextView(getActivity());
			checkBoxTv.setLayoutParams(checkBoxTvParams);
			checkBoxTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(), 32, false));
			checkBoxTv.setTypeface(Typeface.DEFAULT);
			checkBoxTv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			checkBoxTv.setTextColor(Color.parseColor("#ffffff"));
			checkBoxTv.setText(LanguageUtil.getInstance(getActivity()).getMessageByLocale(LanguageUtil.STOP_SHOW_AGAIN_TODAY));
			checkBoxTv.setPadding(0, 0, 0, 0);

			landingBtn = new Button(getActivity());
			LinearLayout.LayoutParams landingBtnPara = new LinearLayout.LayoutParams(LiveOpsCommonFormat.convertPixelToDP(getActivity(), 192,true), LiveOpsCommonFormat.convertPixelToDP(getActivity(), 63,true));
			landingBtnPara.gravity = Gravity.CENTER_VERTICAL;
			landingBtn.setLayoutParams(landingBtnPara);
			landingBtn.setGravity(Gravity.CENTER);
			landingBtn.setBackgroundDrawable(btn_long_states);
			if(!buttonText.isEmpty())
				landingBtn.setText(buttonText);
			else
				landingBtn.setText(LanguageUtil.getInstance(getActivity()).getMessageByLocale(LanguageUtil.LANDING_BTN));
			landingBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(), 32, false));
			landingBtn.setTextColor(Color.parseColor("#ffffff"));
			landingBtn.setPadding(0, 0, 0, 0);
			landingBtn.setOnClickListener(landingBtnClickLisetner);

			cancelBtn = new Button(getActivity());
			LinearLayout.LayoutParams cancelRlPara = new LinearLayout.LayoutParams(LiveOpsCommonFormat.convertPixelToDP(getActivity(), 122,true), LiveOpsCommonFormat.convertPixelToDP(getActivity(), 63,true));
			cancelRlPara.gravity = Gravity.CENTER_VERTICAL;
			cancelRlPara.rightMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(), 20,true);
			cancelRlPara.leftMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(), 14,true);
			cancelBtn.setLayoutParams(cancelRlPara);
			cancelBtn.setGravity(Gravity.CENTER);
			cancelBtn.setBackgroundDrawable(btn_short_states);
			cancelBtn.setText(LanguageUtil.getInstance(getActivity()).getMessageByLocale(LanguageUtil.CLOSE_BTN_TEXT));
			cancelBtn.setTextColor(Color.parseColor("#ffffff"));
			cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(), 32, false));
			cancelBtn.setPadding(0, 0, 0, 0);
			cancelBtn.setOnClickListener(cancelBtnClickListner);

			
			webViewContainer.addView(popup_webview);

			inputLayout.addView(checkBox);
			inputLayout.addView(checkBoxTv);
			inputLayout.addView(landingBtn);
			inputLayout.addView(cancelBtn);

			contentsContainerLl.addView(webViewContainer);
			contentsContainerLl.addView(inputLayout);

			contentsContainerFl.addView(contentsContainerLl);

			return contentsContainerFl;

		} catch (Exception e) {
			Log.e(liveOpsTestLablel, "Live Popup Layout Error: " + e.getMessage().toString());

			return null ;
		}

	}
	
	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Handles both the landing button and taps on the image area. Any exception is logged, the
	 * listener receives null, and the campaign's conversion flag is still marked done.
	 */
	private View.OnClickListener landingBtnClickLisetner = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				
				if(noticeLinkType == 1){
					RequestParameter parameter = RequestParameter.getATRequestParameter(getActivity());
					DeviceIDManger puidCreator = DeviceIDManger.getInstance(getActivity());
					
					parameter.getPersistantDemoInfo();

					String landingUrlStr = LiveOpsNetConfiguration.POPUP_TRACKING_DOMAIN;  

					// The user id is read from a private preference file; when it is missing an
					// empty string is used, so the query carries "usn=" with no value.
					SharedPreferences demoPref = getActivity().getSharedPreferences("persistantDemoForTracking", Context.MODE_PRIVATE);
					String usn = demoPref.getString("userId", null);
					
					if(usn == null)
						usn = "";
					
					PopupHistoryModel cpHistory =  PopupHistoryDAO.getDAO(getActivity()).getSingleCampaignHistory(spaceId, campaignId);
					
					boolean doConversion = false;
					
					// doConversion is true when the campaign has no history or its flag is
					// anything other than 1. For example, a first click sends true, the flag is
					// then set, and the next click sends false.
					if(cpHistory == null){
						doConversion = true;
					}else {
						if(cpHistory.getIsDoConversionTrue() == 1)
							doConversion = false;
						else
							doConversion = true;
					}
					

					if(doConversion){
						// The two branches differ only in the doConversion value. Only usn goes
						// through Uri.encode; the app key, ck and agreement key are appended as
						// they are.
						landingUrlStr += "?ak="+parameter.getAppkey() + "&ck="+ck + "&agreement_key=" + puidCreator.getAESPuid(getActivity())+"&usn="+Uri.encode(usn) + "&doConversion=true";
					}else{
						landingUrlStr += "?ak="+parameter.getAppkey() + "&ck="+ck + "&agreement_key=" + puidCreator.getAESPuid(getActivity())+"&usn="+Uri.encode(usn) + "&doConversion=false";
					}

					LiveOpsLogger.logging(getActivity(), liveOpsTestLablel, "LiveOps > popup landing url : " + landingUrlStr, LiveOpsLogger.LOG_D, true);

					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrlStr));
					 
					// change do conversion value
					PopupHistoryDAO.getDAO(getActivity()).updateDoConversionTrueCol(spaceId, campaignId);

					getActivity().startActivity(i);
					
				}else if(noticeLinkType == 2){
					
					// The click is tracked before any navigation is tried, whether or not the deep
					// link later succeeds.
					httpManager.trackPopupClick(getActivity(), ck, spaceId, campaignId);
					
					try{
						
						// A non-empty deep link URL takes priority. Only when it is absent is the
						// raw deepLink string handed to the listener instead.
						if(deepLinkUrl != null && !deepLinkUrl.isEmpty()){
							LiveOpsLogger.logging(getActivity(), liveOpsTestLablel, "Deeplink URL: " + deepLinkUrl, LiveOpsLogger.LOG_D, true);
							
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLinkUrl));
							
							getActivity().startActivity(i);
							
						}else{
							LiveOpsLogger.logging(getActivity(), liveOpsTestLablel, "Deeplink JSON: " + deepLink, LiveOpsLogger.LOG_D, true);

							if(callback != null)
								callback.onReceiveDeeplinkData(deepLink);

						}
						
					}catch (ActivityNotFoundException e) {		
						
						if(callback != null)
							callback.onReceiveDeeplinkData(null);
						
						Log.e(liveOpsTestLablel, "Deeplink URL: Wrong format! >> Error: " +e.getMessage().toString());			
						
						// change do conversion value
						PopupHistoryDAO.getDAO(getActivity()).updateDoConversionTrueCol(spaceId, campaignId);
					}					
				} 

			} catch (Exception e) {
				e.printStackTrace();
				Log.e(liveOpsTestLablel, "error: " +e.getMessage().toString());			
				if(callback != null)
					callback.onReceiveDeeplinkData(null);
				
				// change do conversion value
				PopupHistoryDAO.getDAO(getActivity()).updateDoConversionTrueCol(spaceId, campaignId);
				
			}
		}
	};

	/**
	 * Stores the checkbox choice first, then closes the popup and dismisses any progress dialog.
	 * It then shows the next queued campaign, if one exists, by removing it from the head of the
	 * shared list.
	 */
	private View.OnClickListener cancelBtnClickListner = new View.OnClickListener() { 

		public void onClick(View v) {
			try {
				checkPopupState();
				PopUpHandler.closePopup();
				 
				
				// show next popup in array if it exists
				dismissProgressDialog();
				if(PopUpHandler.currentPopupCpList != null && PopUpHandler.currentPopupCpList.size() > 0){
					LiveOpsPopupCampaign currentPopupCp = PopUpHandler.currentPopupCpList.get(0);
					PopUpHandler.currentPopupCpList.remove(0);
					PopUpHandler.showPopup(PopUpHandler.dialogOpenner, PopUpHandler.currentPlacementType, PopUpHandler.currentSpaceId, currentPopupCp, PopUpHandler.callback);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};
	
	/**
	 * Keeps every URL the page navigates to inside the popup's web view.
	 */
	private class LiveOpsWebViewClient extends WebViewClient {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView webView, String url) { 
	        	return false;
	        }
	}

	/**
	 * Records one impression and updates the campaign's history row. The date and hour arrays are
	 * carried over only when the last showing was on the same calendar day, and the hour array
	 * only when it was also in the same hour; otherwise they start empty. The current time is then
	 * appended to both. For example, shown at 10:15 and again at 10:40 on the same day, both
	 * arrays grow; at 11:05 the date array grows but the hour array restarts with one entry; on a
	 * different day both restart.
	 */
	private void addImpression(Context context, String conversion_key, String spaceId, String campaignId){

		try{
			
			Calendar mDateAndTime = Calendar.getInstance(); 		
			mDateAndTime.getTime(); 

			// createdAt is the value handed to the impression tracker, while last_time_shown is
			// formatted with DB_DATE_FORMAT from the device calendar and is what the history
			// stores.
			final String createdAt = LiveOpsUtils.GetKSTCreateAtAsString();

			boolean isFirstTime = false;

			PopupHistoryModel cpHistory =	PopupHistoryDAO.getDAO(context).getSingleCampaignHistory(spaceId, campaignId);

			String last_time_shown = PopUpHandler.DB_DATE_FORMAT.format(mDateAndTime.getTime());     

			JSONObject todayObj = new JSONObject();
			JSONArray dateHistoryArray = new JSONArray(); 
			JSONArray hourHistoryArray = new JSONArray(); 

			if(cpHistory == null){
				isFirstTime = true;

			}else {
				// isFirstTime is false only when the stored first-impression flag is 1; no history
				// or any other flag value counts as a first impression.
				if(cpHistory.getIsFirstTimeImpression() == 1)
					isFirstTime = false;
				else
					isFirstTime = true;

				try {
					String lastShownTime_str = cpHistory.getLast_time_shown(); 

					Calendar lastShownTime_Cal = Calendar.getInstance();  
					lastShownTime_Cal.setTime(LiveOpsUtils.StringDateToDate(lastShownTime_str));  

					// Both YEAR and DAY_OF_YEAR must match, so the same day of the year in a
					// different year does not count as the same date.
					boolean sameDate = ((mDateAndTime.get(Calendar.YEAR) == lastShownTime_Cal.get(Calendar.YEAR)) && 
							(mDateAndTime.get(Calendar.DAY_OF_YEAR) == lastShownTime_Cal.get(Calendar.DAY_OF_YEAR) )  );

					if(sameDate){

						JSONObject historyObj = new JSONObject(cpHistory.get_notice_history()) ;
						dateHistoryArray = historyObj.getJSONArray("popup_shown_date_history"); 

						boolean sameHour = (mDateAndTime.get(Calendar.HOUR_OF_DAY) == lastShownTime_Cal.get(Calendar.HOUR_OF_DAY));

						if(sameHour){
							hourHistoryArray = historyObj.getJSONArray("popup_shown_hour_history");
						} 
					}

				} catch (JSONException e) {
					Log.e(liveOpsTestLablel, "Fail to get popup impression history : " + e.getMessage().toString());	
					e.printStackTrace();
				}
			}  

			ImpressionTrackingForAdbrix dao = ImpressionTrackingForAdbrix.getInstance();
			if(isFirstTime){
				LiveOpsLogger.logging(context, liveOpsTestLablel, String.format("Add impression for Adbrix for the first time CK = %s, spaceId = %s, creatAt = %s", conversion_key, spaceId, createdAt), LiveOpsLogger.LOG_I, true);
			}else{
				LiveOpsLogger.logging(context, liveOpsTestLablel, String.format("Add new impression for Adbrix CK = %s, spaceId = %s, creatAt = %s", conversion_key, spaceId, createdAt), LiveOpsLogger.LOG_I, true);
			}
			
			
			// The impression goes to the tracker before the history row is written, so a later
			// failure can leave the tracker updated but the history unchanged.
			dao.setImpressionData(context, conversion_key, 0, 0, spaceId, createdAt,  isFirstTime);

			try{
				dateHistoryArray.put(last_time_shown);
				hourHistoryArray.put(last_time_shown);

				todayObj.put("popup_shown_date_history", dateHistoryArray);
				todayObj.put("popup_shown_hour_history", hourHistoryArray);

			}catch (JSONException e){
				e.printStackTrace();
			}

			// A missing row is inserted; an existing row is updated with its notice count raised
			// by one and the rebuilt history JSON.
			if(cpHistory == null)
				PopupHistoryDAO.getDAO(context).insertSingleCpHistory(spaceId, campaignId, last_time_shown, todayObj.toString());
			else
				PopupHistoryDAO.getDAO(context).updateSingleCpHistory(spaceId, campaignId, cpHistory.getNotice_count()+1, last_time_shown, todayObj.toString());
			
			LiveOpsLogger.logging(getActivity(), liveOpsTestLablel, "Update todayObj.toString(): " + todayObj.toString(), LiveOpsLogger.LOG_I, true);

		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes 0 to the show-today option only when the box is checked; an unchecked box leaves the
	 * stored value as it is. Requires a layout from getRootView, because checkBox is created
	 * there.
	 */
	public void checkPopupState(){

		if(checkBox.isChecked()){
			PopupHistoryDAO.getDAO(getActivity()).updateShowTodayOption(spaceId, campaignId, 0);
		}
	}
	
	/**
	 * Any existing dialog is dismissed first, so at most one is held in commonProgressDialog. No
	 * dialog is created while the activity is finishing, and any exception is ignored.
	 */
	public void showProgressDialog(String message, boolean cancelable) {
		try {
				
			dismissProgressDialog();
			
			if(!getActivity().isFinishing()){
				commonProgressDialog = new LiveOpsUtils.CommonProgressDialog(getActivity(), commonDialogStyle);
				commonProgressDialog.setCancelable(cancelable);
				commonProgressDialog.show();
			}

		} catch (Exception e) {  
		}
	}

	/**
	 * The field is cleared after dismissing, so repeated calls do nothing, and calling it when no
	 * dialog exists is harmless.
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
}
