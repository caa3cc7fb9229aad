package com.igaworks.liveops.utils;

import android.content.Context;

/**
 * Scale for sizes designed in pixels of a 720-px-wide (xhdpi) reference screen.
 */
public class ApDisplaySetterForXHigh {

	private static final double REFERENCE_WIDTH = 720.0;

	/**
	 * Returns display width / 720, so 1.0 on the reference screen.
	 */
	public static double getInverseOfScale(Context context) {
		// Uses the current width, so rotating the screen changes the scale; 1080 wide gives 1.5.
		return context.getResources().getDisplayMetrics().widthPixels / REFERENCE_WIDTH;
	}
}
