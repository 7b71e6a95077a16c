/*
 * Positive button of the consent dialog: through the owner.owner chain it silences the activity's
 * looping sound and calls sendAgreement(true), and only then dismisses the dialog.
 */
package com.raltetix.rs.activity.edit;

import android.content.DialogInterface;

final class AutoConnAcceptClickListener implements
		android.content.DialogInterface.OnClickListener {
	final AgreementCallback owner;

	AutoConnAcceptClickListener(AgreementCallback agreementcallback) {
		super();
		owner = agreementcallback;
	}

	/**
	 * Same order as rejecting, but sends consent.
	 */
	public final void onClick(DialogInterface dialoginterface, int which) {
		owner.owner.activity.stopSound();
		owner.owner.sendAgreement(true);
		dialoginterface.dismiss();
	}
}
