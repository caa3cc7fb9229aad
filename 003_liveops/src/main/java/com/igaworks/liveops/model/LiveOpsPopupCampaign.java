/*
 * A plain holder of one campaign's values: every field has a setter that stores the argument as
 * given, with no check, so passing null replaces the "" default, and most fields also have a
 * getter. CampaignComparator reads getOrder to rank the campaigns of a space.
 */
package com.igaworks.liveops.model;

/**
 * One popup campaign of a space, filled from the stored popup-space JSON. String fields start as
 * "" so that callers can use them without a null check.
 */
public class LiveOpsPopupCampaign {

	private String campaignId = "";
	private String popupSpaceId = "";
	private String campaignName = "";
	/**
	 * Sort key for CampaignComparator, lowest first: when campaigns are served with orders 2 and
	 * 1, the one with order 1 is shown first, as PopupJobTest checks.
	 */
	private int order;
	/**
	 * The tests serve 0 for an image popup and 1 for a web-page popup.
	 */
	private int noticeViewType;
	private String img = "";
	private String webPageUrl = "";
	/**
	 * In the tests, 1 makes a click open the tracked landing link, and 2 hands the deep link on.
	 */
	private int noticeLinkType;
	private String buttonText = "";
	private String linkUrl = "";
	private String deepLink = "";
	private String deepLinkUrl = "";
	private boolean stopTodayOption;
	/**
	 * Kept as text; the tests build it from the decimal hash of the campaign id and match it
	 * against tracked clicks and impressions.
	 */
	private String ck = "";
	private String sub_ck = "";

	public String getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}

	public void setPopupSpaceId(String popupSpaceId) {
		this.popupSpaceId = popupSpaceId;
	}

	public void setCampaignName(String campaignName) {
		this.campaignName = campaignName;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getNoticeViewType() {
		return noticeViewType;
	}

	public void setNoticeViewType(int noticeViewType) {
		this.noticeViewType = noticeViewType;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getWebPageUrl() {
		return webPageUrl;
	}

	public void setWebPageUrl(String webPageUrl) {
		this.webPageUrl = webPageUrl;
	}

	public int getNoticeLinkType() {
		return noticeLinkType;
	}

	public void setNoticeLinkType(int noticeLinkType) {
		this.noticeLinkType = noticeLinkType;
	}

	public String getButtonText() {
		return buttonText;
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public String getDeepLink() {
		return deepLink;
	}

	public void setDeepLink(String deepLink) {
		this.deepLink = deepLink;
	}

	public String getDeepLinkUrl() {
		return deepLinkUrl;
	}

	public void setDeepLinkUrl(String deepLinkUrl) {
		this.deepLinkUrl = deepLinkUrl;
	}

	public boolean getStopTodayOption() {
		return stopTodayOption;
	}

	public void setStopTodayOption(boolean stopTodayOption) {
		this.stopTodayOption = stopTodayOption;
	}

	public String getCk() {
		return ck;
	}

	public void setCk(String ck) {
		this.ck = ck;
	}

	public void setSub_ck(String sub_ck) {
		this.sub_ck = sub_ck;
	}
}
