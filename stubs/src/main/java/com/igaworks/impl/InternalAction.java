// Stand-in for the core framework's InternalAction: the background pool for blocking network work.
package com.igaworks.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InternalAction {

	/**
	 * Never the UI thread. Its threads are daemons, so it never keeps the process alive.
	 */
	public static final ExecutorService NETWORK_EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "igaw-network");
		t.setDaemon(true);
		return t;
	});
}
