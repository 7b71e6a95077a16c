/*
 * Calls the activity's disposeConnection on its own thread once started, so the starting thread
 * does not wait for it.
 */
package com.raltetix.rs.activity.edit;

final class ConnectThread extends Thread {
	final AutoConnActivity activity;

	ConnectThread(AutoConnActivity autoconnactivity) {
		super();
		activity = autoconnactivity;
	}

	public final void run() {
		activity.disposeConnection();
	}
}
