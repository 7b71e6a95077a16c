/*
 * Shows the activity's managed dialog with id 0 when any message arrives, so non-UI code can
 * trigger it.
 */
package com.raltetix.rs.activity.edit;

import android.os.Handler;
import android.os.Message;

final class ShowDialogHandler extends Handler {
	final AutoConnActivity activity;

	ShowDialogHandler(AutoConnActivity autoconnactivity) {
		super();
		activity = autoconnactivity;
	}

	public final void handleMessage(Message message) {
		activity.showDialog(0);
	}
}
