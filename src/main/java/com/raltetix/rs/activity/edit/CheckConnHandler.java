/*
 * On any message, hides the progress circle, creates a connection, then starts a CheckConnThread
 * that checks readiness off this handler's thread.
 */
package com.raltetix.rs.activity.edit;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class CheckConnHandler extends Handler {
	final AutoConnActivity activity;

	CheckConnHandler(AutoConnActivity autoconnactivity) {
		super();
		activity = autoconnactivity;
	}

	public final void handleMessage(Message message) {
		activity.progressCircle.setVisibility(View.INVISIBLE);
		// The connection is created before the thread starts because that thread may dispose it.
		activity.createConnection();
		new CheckConnThread(this).start();
	}
}
