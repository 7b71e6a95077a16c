/*
 * Lets other code open dialogs on AutoConnActivity: a message posted here runs showDialog on the
 * looper of the thread that built the handler, because the constructor takes no looper.
 */
package com.raltetix.rs.activity.edit;

import android.os.Handler;
import android.os.Message;

final class ActivityHandler extends Handler {
	final AutoConnActivity activity;

	ActivityHandler(AutoConnActivity autoconnactivity) {
		super();
		activity = autoconnactivity;
	}

	/**
	 * Shows the dialog whose id is the message's what.
	 */
	public final void handleMessage(Message message) {
		activity.showDialog(message.what);
	}
}
