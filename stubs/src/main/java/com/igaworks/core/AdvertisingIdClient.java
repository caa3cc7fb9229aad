// Stand-in for the core framework's AdvertisingIdClient: the advertising id result and the callback
// that DeviceIDManger.getAndroidADID reports it to.
package com.igaworks.core;

public class AdvertisingIdClient {

	public interface ADIDCallbackListener {
		/**
		 * adInfo is null when no advertising id could be had.
		 */
		void onResult(AdInfo adInfo);
	}

	public static class AdInfo {
		private final String id;

		AdInfo(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
