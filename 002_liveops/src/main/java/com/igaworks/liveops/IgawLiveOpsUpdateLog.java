/*
 * Holds the library version string and returns it from a static getter.
 */
package com.igaworks.liveops;

public class IgawLiveOpsUpdateLog {

	protected static String VERSION = "1.3.4a";

	public static String getVersion() {
		return VERSION;
	}
}
