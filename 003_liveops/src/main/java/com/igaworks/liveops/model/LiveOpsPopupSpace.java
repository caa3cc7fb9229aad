package com.igaworks.liveops.model;

import java.util.List;

/**
 * A popup space with its placement type and the campaigns that may be shown in it.
 */
public class LiveOpsPopupSpace {

	private String spaceKey;
	private int placementType;
	private List<LiveOpsPopupCampaign> campaigns;

	/**
	 * The list is stored as passed, so later changes by the caller show through getCampaigns.
	 */
	public LiveOpsPopupSpace(String spaceKey, int placementType, List<LiveOpsPopupCampaign> campaigns) {
		this.spaceKey = spaceKey;
		this.placementType = placementType;
		this.campaigns = campaigns;
	}

	public int getPlacementType() {
		return placementType;
	}

	/**
	 * Returns the list itself, not a copy: callers sort it and remove shown campaigns from it.
	 */
	public List<LiveOpsPopupCampaign> getCampaigns() {
		return campaigns;
	}
}
