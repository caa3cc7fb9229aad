package com.igaworks.liveops.core;

import java.util.List;

/**
 * Receives the rows found by LiveOpsQuery.findInBackground; e is set on failure.
 */
public interface FindInBackgroundCallBack<T extends LiveOpsObject> {
	/**
	 * objects is an empty list, not null, when no row matches.
	 */
	void done(List<T> objects, LiveOpsException e);
}
