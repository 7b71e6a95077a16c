/*
 * Negative button of the consent dialog, wired exactly like the accept listener except that it
 * passes false, so the answer sent to the server is a refusal.
 */
package com.raltetix.rs.activity.edit;

import android.content.DialogInterface;

final class AutoConnRejectClickListener implements
		android.content.DialogInterface.OnClickListener {
	final AgreementCallback owner;

	AutoConnRejectClickListener(AgreementCallback agreementcallback) {
		super();
		owner = agreementcallback;
	}

	/**
	 * Stops the sound, sends the refusal, then closes the dialog.
	 */
	public final void onClick(DialogInterface dialoginterface, int which) {
		owner.owner.activity.stopSound();
		owner.owner.sendAgreement(false);
		dialoginterface.dismiss();
	}
}
