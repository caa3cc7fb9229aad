package com.igaworks.liveops.core;

/**
 * The error handed to the collection and query callbacks; the message says what went wrong.
 */
public class LiveOpsException extends Exception {

	/**
	 * No cause is chained, so the wrapped error survives only as message text.
	 */
	public LiveOpsException(String message) {
		super(message);
	}
}
