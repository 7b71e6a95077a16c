package com.raltetix.rs.activity.edit;

import com.raltetix.rs.engine.session.core.ConnectionManager;

final class StartupThread extends Thread {
	final UserActionActivity activity;

	StartupThread(UserActionActivity activity1) {
		super();
		activity = activity1;
	}

	/**
	 * Runs on its own thread; attach gets a null context before connect is called.
	 */
	public final void run() {
		ConnectionManager.init(null);
		ConnectionManager.start();
	}
}
