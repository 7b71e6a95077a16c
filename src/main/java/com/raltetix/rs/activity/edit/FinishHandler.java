/*
 * Finishes the activity when any message arrives, so other threads can close it by posting to this
 * handler.
 */
package com.raltetix.rs.activity.edit;

import android.os.Handler;
import android.os.Message;

final class FinishHandler extends Handler {
	final AutoConnActivity activity;

	FinishHandler(AutoConnActivity autoconnactivity) {
		super();
		activity = autoconnactivity;
	}

	public final void handleMessage(Message message) {
		activity.finish();
	}
}
