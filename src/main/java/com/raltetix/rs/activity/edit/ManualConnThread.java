/*
 * Disposes the connection, disables the button state and opens ManualConnActivity, all from a
 * background thread.
 */
package com.raltetix.rs.activity.edit;

import android.content.Intent;

final class ManualConnThread extends Thread {
	final AutoConnActivity activity;

	ManualConnThread(AutoConnActivity autoconnactivity) {
		super();
		activity = autoconnactivity;
	}

	public final void run() {
		// An exception at any step silently skips the remaining steps.
		try {
			activity.disposeConnection();
			activity.sendButtonState(false);
			Intent intent = new Intent(activity, ManualConnActivity.class);
			activity.startActivity(intent);
		} catch (Exception exception) {
		}
	}
}
