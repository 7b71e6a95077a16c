/*
 * Handles a dialog button click by requesting permissions through PermissionRequester, then
 * dismissing the dialog.
 */
package com.raltetix.rs.activity.edit;

import android.content.DialogInterface;

import com.raltetix.rs.permission.PermissionRequester;

final class ConfirmClickListener implements
		android.content.DialogInterface.OnClickListener {
	final AutoConnActivity activity;
	private final int mode;

	ConfirmClickListener(AutoConnActivity autoconnactivity, int mode) {
		super();
		activity = autoconnactivity;
		this.mode = mode;
	}

	public final void onClick(DialogInterface dialoginterface, int which) {
		// Mode 0 uses the default request. Any other mode passes the activity's updateCallback to
		// the request.
		if (mode == 0) {
			PermissionRequester.requestDefault(AutoConnActivity.instance);
		} else {
			PermissionRequester.request(AutoConnActivity.instance,
					activity.updateCallback);
		}
		// Dismissal runs after the request call in both modes.
		dialoginterface.dismiss();
	}
}
