package com.igaworks.liveops.livepopup;

import android.content.Context;

import com.igaworks.liveops.utils.ApDisplaySetterForXHigh;

/**
 * Turns sizes given in pixels of the 720-px-wide reference screen into pixels of this device.
 */
public class LiveOpsCommonFormat {

	/**
	 * Layout sizes and margins.
	 */
	public static int convertPixelToDP(Context context, int px, boolean isLayoutSize) {
		// Rounds to whole pixels. For example, 100 px on a 1080-px-wide display gives 150.
		return (int) Math.round(px * ApDisplaySetterForXHigh.getInverseOfScale(context));
	}

	/**
	 * Text sizes, for setTextSize with TypedValue.COMPLEX_UNIT_PX.
	 */
	public static float calNormPixel(Context context, int px, boolean isLayoutSize) {
		// Not rounded, so text keeps fractional sizes: 15 px at 1080 wide gives 22.5.
		return (float) (px * ApDisplaySetterForXHigh.getInverseOfScale(context));
	}
}
