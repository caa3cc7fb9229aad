// Stand-in for the core framework's HttpCallbackListener: receives an HTTP response body.
package com.igaworks.interfaces;

public interface HttpCallbackListener {

	/**
	 * Called once with the response body, or null when the request failed.
	 */
	void callback(String result);
}
