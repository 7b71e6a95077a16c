/*
 * End button listener; requestCancel stops pending code polling and starts the job that cancels
 * and finishes.
 */
package com.raltetix.rs.activity.edit;

import android.view.View;

/** 상담종료 작업 */
final class HelpEndClickListener implements View.OnClickListener {
    final HelpModeController owner;

    HelpEndClickListener(HelpModeController owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        owner.requestCancel();
    }
}
