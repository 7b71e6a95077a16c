/*
 * Runs the activity's readiness check on a background thread. The connection is disposed and
 * message 0 is sent to retryHandler only when the check returns true.
 */
package com.raltetix.rs.activity.edit;

final class CheckConnThread extends Thread {
	final CheckConnHandler handler;

	CheckConnThread(CheckConnHandler checkconnhandler) {
		super();
		handler = checkconnhandler;
	}

	public final void run() {
		// When the check fails nothing is disposed and no retry is posted.
		if (handler.activity.checkProcessReady()) {
			handler.activity.disposeConnection();
			handler.activity.retryHandler.sendEmptyMessage(0);
		}
	}
}
