package com.raltetix.rs.activity.edit;

import android.content.DialogInterface;
import android.view.View;

/**
 * Button listener for an AutoConnActivity dialog: it dismisses the dialog, hides the progress
 * circle and resets activity state, then also finishes the activity when finishOnClose is set.
 */
final class ExitDialogClickListener implements DialogInterface.OnClickListener {
    final AutoConnActivity activity;
    private final boolean finishOnClose;

    /**
     * @param finishOnClose true이면 다이얼로그를 닫을 때, AutoConnActivity도 닫아준다.
     */
    ExitDialogClickListener(AutoConnActivity activity, boolean finishOnClose) {
        this.activity = activity;
        this.finishOnClose = finishOnClose;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The view keeps its layout space.
        activity.progressCircle.setVisibility(View.INVISIBLE);
        // The reset runs before finish, so state is cleared even when the activity stays open.
        activity.resetState();
        if (finishOnClose) {
            activity.finish();
        }
    }
}
