/*
 * Restores the button state and shows message.obj as a toast. The message object must be a String,
 * or the cast throws ClassCastException.
 */
package com.raltetix.rs.activity.edit;

import android.os.Handler;
import android.os.Message;

import com.raltetix.rs.util.AppUtil;

final class ErrorMessageHandler extends Handler {
	final AutoConnActivity activity;

	ErrorMessageHandler(AutoConnActivity autoconnactivity) {
		super();
		activity = autoconnactivity;
	}

	public final void handleMessage(Message message) {
		activity.sendButtonState(true);
		AppUtil.showToast((String) message.obj);
	}
}
