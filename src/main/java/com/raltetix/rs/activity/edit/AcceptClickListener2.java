package com.raltetix.rs.activity.edit;

import android.content.DialogInterface;

final class AcceptClickListener2 implements
		android.content.DialogInterface.OnClickListener {
	final AgreementCallback owner;

	AcceptClickListener2(AgreementCallback agreementcallback) {
		super();
		owner = agreementcallback;
	}

	/**
	 * Same order as rejecting, but sends consent.
	 */
	public final void onClick(DialogInterface dialoginterface, int i) {
		owner.owner.activity.clearRSEnviroment();
		owner.owner.sendAgreement(true);
		dialoginterface.dismiss();
	}
}
