package com.raltetix.rs.activity.edit;

import android.content.DialogInterface;

final class RejectClickListener2 implements
		android.content.DialogInterface.OnClickListener {
	final AgreementCallback owner;

	RejectClickListener2(AgreementCallback agreementcallback) {
		super();
		owner = agreementcallback;
	}

	/**
	 * Clears the environment, sends the refusal, then closes the dialog.
	 */
	public final void onClick(DialogInterface dialoginterface, int i) {
		owner.owner.activity.clearRSEnviroment();
		owner.owner.sendAgreement(false);
		dialoginterface.dismiss();
	}
}
