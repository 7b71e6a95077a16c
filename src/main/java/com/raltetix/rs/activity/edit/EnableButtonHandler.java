/*
 * Enables the connect button when message.what is 1 and disables it for any other value. Waiting
 * is turned on exactly when the button is disabled.
 */
package com.raltetix.rs.activity.edit;

import android.os.Handler;
import android.os.Message;

final class EnableButtonHandler extends Handler {
	final AutoConnActivity activity;

	EnableButtonHandler(AutoConnActivity autoconnactivity) {
		super();
		activity = autoconnactivity;
	}

	public final void handleMessage(Message message) {
		boolean flag = false;
		if (message.what == 1) {
			flag = true;
		}
		activity.connectButton.setEnabled(flag);
		activity.setWaiting(!flag);
	}
}
