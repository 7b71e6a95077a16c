/*
 * Connect button listener; onConnectClick picks re-polling, a status check or a connection from
 * the on-screen texts.
 */
package com.raltetix.rs.activity.edit;

import android.view.View;

/** 연결작업 */
final class HelpConnectClickListener implements View.OnClickListener {
    final HelpModeController owner;

    HelpConnectClickListener(HelpModeController owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        owner.onConnectClick();
    }
}
