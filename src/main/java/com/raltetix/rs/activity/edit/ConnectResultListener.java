/*
 * Turns a connection task's integer result into messages on the activity's handlers and resets its
 * state when the attempt ends.
 */
package com.raltetix.rs.activity.edit;

import com.raltetix.rs.callback.ConnectionTask;
import com.raltetix.rs.error.ErrorCodes;

final class ConnectResultListener implements ConnectionTask {
	final AutoConnActivity activity;

	ConnectResultListener(AutoConnActivity autoconnactivity) {
		super();
		activity = autoconnactivity;
	}

	public final void onResult(int result) {
		// 1 posts to progressHandler only; 0 and -1 both post to startHandler and reset state,
		// with -1 first posting the text for error code 20002; other codes are ignored.
		switch (result) {
		default:
			break;

		case 1:
			activity.progressHandler.sendEmptyMessage(0);
			break;

		case 0:
			activity.startHandler.sendEmptyMessage(0);
			activity.resetState();
			break;

		case -1:
			activity.postStatus(ErrorCodes.getMessage(20002));
			activity.startHandler.sendEmptyMessage(0);
			activity.resetState();
			break;
		}
	}
}
