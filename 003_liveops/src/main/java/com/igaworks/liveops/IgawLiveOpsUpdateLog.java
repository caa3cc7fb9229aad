/*
 * Holds the LiveOps SDK version string and returns it through a static getter.
 */
package com.igaworks.liveops;

public class IgawLiveOpsUpdateLog {
	protected static String VERSION = "2.0.2";

	public static String getVersion() {
		return VERSION;
	}
}
