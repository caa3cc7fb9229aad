package com.igaworks.liveops.model;

import java.util.Comparator;

/**
 * Orders popup campaigns by ascending order, so the lowest order is shown first; equal orders
 * compare as equal.
 */
public class CampaignComparator implements Comparator<LiveOpsPopupCampaign>{

	@Override
	public int compare(LiveOpsPopupCampaign lhs, LiveOpsPopupCampaign rhs) {
		
		int order1 = lhs.getOrder();
		int order2 = rhs.getOrder();
		
		// Compares instead of subtracting, so extreme orders such as Integer.MIN_VALUE cannot
		// overflow the result.
		if(order1 < order2){
			return -1;
		}
		else if(order1 == order2){
			return 0;
		}
		else{
			return 1;
		}
	}
}
