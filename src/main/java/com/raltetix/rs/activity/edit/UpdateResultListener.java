/*
 * Maps an update-check result code to a message code sent to the activity's handler, and logs each
 * known case.
 */
package com.raltetix.rs.activity.edit;

import com.raltetix.rs.callback.ConnectionTask;
import com.raltetix.rs.util.Logger;

final class UpdateResultListener implements ConnectionTask {
	final AutoConnActivity activity;

	UpdateResultListener(AutoConnActivity autoconnactivity) {
		super();
		activity = autoconnactivity;
	}

	public final void onResult(int result) {
		// Result -1 sends 3, 0 sends 2, 1 sends 1, 2 sends 4 and 3 sends 5, so a result's number
		// and its message code differ except for 1; unknown results do nothing.
		switch (result) {
		default:
			break;

		case -1:
			activity.handler.sendEmptyMessage(3);
			Logger.error(activity.logTag, "Update mode : UPDATE_WEB_ERROR");
			break;

		case 0:
			activity.handler.sendEmptyMessage(2);
			Logger.debug(activity.logTag, "Update mode : UPDATE_NOTNEED");
			break;

		case 1:
			activity.handler.sendEmptyMessage(1);
			Logger.debug(activity.logTag, "Update mode : UPDATE_NEED");
			break;

		case 4:
			Logger.error(activity.logTag, "Update mode : UPDATE_MARKET");
			// Result 4 is the only case that resets state, and the only known result that sends no
			// message.
			activity.resetState();
			break;

		case 2:
			activity.handler.sendEmptyMessage(4);
			Logger.debug(activity.logTag, "Update mode : UPDATE_COMPLETE");
			break;

		case 3:
			activity.handler.sendEmptyMessage(5);
			Logger.error(activity.logTag, "Update mode : UPDATE_FAIL");
			break;
		}
	}
}
