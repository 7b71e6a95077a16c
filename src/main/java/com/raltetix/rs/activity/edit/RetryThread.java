/*
 * Calls the activity's disposeConnection on a separate thread when started.
 */
package com.raltetix.rs.activity.edit;

final class RetryThread extends Thread {
	final AutoConnActivity activity;

	RetryThread(AutoConnActivity autoconnactivity) {
		super();
		activity = autoconnactivity;
	}

	public final void run() {
		activity.disposeConnection();
	}
}
