// Stand-in for the ad SDK's background service (com.nativex.monetization.manager.ManagementService):
// the one worker thread that the server requests and image downloads run on, in order.
package com.nativex.monetization.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ManagementService {
	private static ManagementService instance;
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	public static synchronized ManagementService getInstance() {
		if (instance == null) {
			instance = new ManagementService();
		}
		return instance;
	}

	public void execute(Runnable task) {
		worker.execute(task);
	}

	/** Lets the work already queued finish, then stops the worker; getInstance() makes a new one. */
	public void release() {
		worker.shutdown();
		synchronized (ManagementService.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}
}
