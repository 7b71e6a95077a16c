/*
 * Reads the number typed into the dialog, stores it in the activity and places a call, or shows a
 * toast when nothing usable was entered.
 */
package com.raltetix.rs.activity.edit;

import android.content.DialogInterface;

import com.raltetix.rs.activity.qihoo360.R;
import com.raltetix.rs.dialog.AlertBuilder;
import com.raltetix.rs.util.AppUtil;

final class PhoneNumberClickListener implements
		android.content.DialogInterface.OnClickListener {
	final UserActionActivity activity;
	private final AlertBuilder dialogHelper;

	PhoneNumberClickListener(UserActionActivity activity, AlertBuilder alertbuilder) {
		this.activity = activity;
		dialogHelper = alertbuilder;
	}

	public final void onClick(DialogInterface dialoginterface, int which) {
		activity.selectedNumber = dialogHelper.getInputText();
		// Null, empty or whitespace-only input counts as missing, and on that path the dialog is
		// not dismissed, so the user can type again.
		if (activity.selectedNumber == null || activity.selectedNumber.trim().equals("")) {
			AppUtil.showToast(activity.getString(R.string.requestcall_non_phonenumber));
		} else {
			// The stored, untrimmed input is what startCall receives, and the dialog is dismissed
			// only after the call is started.
			UserActionActivity.startCall(activity, activity.selectedNumber);
			activity.dialog.dismiss();
			return;
		}
	}
}
