package com.igaworks.liveops.net;

/**
 * Receives the response body of a backend request, or on failure a LiveOpsException in excpt.
 */
public interface ILiveOpsHTTPSCallback {
	/**
	 * JsonHttpsUrlConnectionForLiveOps always passes exactly one non-null argument.
	 */
	void callback(String responseString, Exception excpt);
}
