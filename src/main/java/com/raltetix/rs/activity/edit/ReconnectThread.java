/*
 * Calls the activity's disposeConnection on its own thread once started.
 */
package com.raltetix.rs.activity.edit;

final class ReconnectThread extends Thread {
	final AutoConnActivity activity;

	ReconnectThread(AutoConnActivity autoconnactivity) {
		super();
		activity = autoconnactivity;
	}

	public final void run() {
		activity.disposeConnection();
	}
}
