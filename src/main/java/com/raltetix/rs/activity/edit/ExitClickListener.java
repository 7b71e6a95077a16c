/*
 * Dismisses the clicked dialog and resets the activity state, with extra steps chosen by mode.
 */
package com.raltetix.rs.activity.edit;

import android.content.DialogInterface;

final class ExitClickListener implements
		android.content.DialogInterface.OnClickListener {
	final AutoConnActivity activity;
	private final int mode;

	ExitClickListener(AutoConnActivity autoconnactivity, int mode) {
		super();
		activity = autoconnactivity;
		this.mode = mode;
	}

	public final void onClick(DialogInterface dialoginterface, int which) {
		// Mode 0 posts to startHandler before dismissal, mode 1 finishes the activity after it,
		// and other modes only dismiss and reset.
		if (mode == 0) {
			activity.startHandler.sendEmptyMessage(0);
		}
		dialoginterface.dismiss();
		if (mode == 1) {
			activity.finish();
		}
		// Reset runs in every mode, even after finish() in mode 1.
		activity.resetState();
	}
}
