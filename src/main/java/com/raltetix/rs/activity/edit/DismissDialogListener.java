/*
 * Closes the activity's dialog field when a button is clicked and ignores the interface passed in,
 * so that field must already hold the shown dialog.
 */
package com.raltetix.rs.activity.edit;

import android.content.DialogInterface;

final class DismissDialogListener implements
		android.content.DialogInterface.OnClickListener {
	final UserActionActivity activity;

	DismissDialogListener(UserActionActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialoginterface, int which) {
		activity.dialog.dismiss();
	}
}
