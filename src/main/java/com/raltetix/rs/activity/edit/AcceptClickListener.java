/*
 * Accept button of the agreement dialog built by ConfirmDialogListener: tells the activity the
 * dialog closed, sends a positive agreement, then dismisses the dialog.
 */
package com.raltetix.rs.activity.edit;

import android.content.DialogInterface;

/** 수락 처리 */
final class AcceptClickListener implements DialogInterface.OnClickListener {
    final ConfirmDialogListener parent;

    AcceptClickListener(ConfirmDialogListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        parent.owner.activity.onAgreeDialogClosed();
        parent.owner.sendAgreement(true);
        dialog.dismiss();
    }
}
