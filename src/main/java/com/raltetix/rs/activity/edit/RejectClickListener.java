/*
 * Reject button of the agreement dialog: tells the activity the dialog closed, sends a negative
 * agreement, then dismisses the dialog.
 */
package com.raltetix.rs.activity.edit;

import android.content.DialogInterface;

/** 거절 처리 */
final class RejectClickListener implements DialogInterface.OnClickListener {
    final ConfirmDialogListener parent;

    RejectClickListener(ConfirmDialogListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        parent.owner.activity.onAgreeDialogClosed();
        parent.owner.sendAgreement(false);
        dialog.dismiss();
    }
}
