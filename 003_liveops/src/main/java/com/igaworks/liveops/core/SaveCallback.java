package com.igaworks.liveops.core;

/**
 * Receives the result of LiveOpsObject.save; e is null on success.
 */
public interface SaveCallback {
	/**
	 * A missing class name fails as "Save ERROR: ClassName is null".
	 */
	void done(LiveOpsException e);
}
