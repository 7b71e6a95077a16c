/*
 * Shows a non-cancelable accept/reject agreement dialog when a message arrives on the connector.
 * First it clears the owning activity's waiting state. AutoConnCallback.onRequest registers this
 * callback with the connector, and both button listeners receive it so they can reach
 * owner.activity.
 */
package com.raltetix.rs.activity.edit;

import android.os.Message;

import com.raltetix.rs.activity.qihoo360.R;
import com.raltetix.rs.dialog.AlertBuilder;
import com.raltetix.rs.message.MessageCallback;

final class AgreementCallback implements MessageCallback {
	final AutoConnCallback owner;

	AgreementCallback(AutoConnCallback autoconncallback) {
		super();
		owner = autoconncallback;
	}

	/**
	 * Waiting ends before the dialog appears, and the sound starts right after showing it; both
	 * buttons stop it before sending the answer.
	 */
	public final void onMessage(Message message) {
		owner.activity.setWaiting(false);
		// The dialog is built on the static AutoConnActivity.instance, not on owner.activity, so
		// that field must be set when a message arrives.
		AlertBuilder alertbuilder = new AlertBuilder(AutoConnActivity.instance);
		alertbuilder.setNegativeButton(R.string.user_reject, new AutoConnRejectClickListener(this));
		alertbuilder.setPositiveButton(R.string.user_accept, new AutoConnAcceptClickListener(this));
		alertbuilder.setTitle(R.string.user_agree_title);
		alertbuilder.setCancelable(false);
		// The message text depends on isM3Agreed, while the title and buttons are the same in both
		// cases.
		if (AutoConnActivity.isM3Agreed()) {
			alertbuilder.setMessage(R.string.user_agree_m3);
		} else {
			alertbuilder.setMessage(R.string.user_agree);
		}
		alertbuilder.create().show();
		alertbuilder.getButton().requestFocus();
		owner.activity.startSound();
	}
}
