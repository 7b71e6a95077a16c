/*
 * Initializes ConnectionManager with a null argument and then starts it, both on a background
 * thread so the caller does not wait.
 */
package com.raltetix.rs.activity.edit;

import com.raltetix.rs.engine.session.core.ConnectionManager;

final class StartupThread extends Thread {
	final UserActionActivity activity;

	StartupThread(UserActionActivity activity) {
		super();
		this.activity = activity;
	}

	public final void run() {
		ConnectionManager.init(null);
		ConnectionManager.start();
	}
}
