package com.igaworks.liveops.core;

/**
 * Receives the result of LiveOpsObject.delete; e is null on success.
 */
public interface DeleteCollectionRowCallback {
	/**
	 * Also called with an error when the row has no object id.
	 */
	void done(LiveOpsException e);
}
