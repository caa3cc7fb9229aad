package com.igaworks.liveops.core;

/**
 * Receives the row found by LiveOpsQuery.getInBackground; both arguments are null when no row
 * matches, and e is set on failure.
 */
public interface GetInBackgroundCallback<T extends LiveOpsObject> {
	/**
	 * An empty object id is reported here as "Empty Object ID!".
	 */
	void done(T object, LiveOpsException e);
}
