/*
 * Handler that switches ManualConnActivity between idle and busy: message 1 enables the connect
 * control and access code field and hides progress; any other code disables them and shows
 * progress.
 */
package com.raltetix.rs.activity.edit;

import android.os.Handler;
import android.os.Message;

import com.raltetix.rs.activity.qihoo360.R;
import com.raltetix.rs.config.AppConfig;

/** 연결 인터페이스 */
final class ManualConnHandler extends Handler {
    final ManualConnActivity activity;

    ManualConnHandler(ManualConnActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        boolean enable = msg.what == 1;

        // With the keypad, the activity's own method sets the button; otherwise the connect view
        // is enabled directly.
        if (AppConfig.useKeypad) {
            activity.setConnectButtonEnabled(enable);
        } else {
            activity.findViewById(R.id.connect).setEnabled(enable);
        }

        activity.findViewById(R.id.accesscode).setEnabled(enable);
        activity.showProgress(!enable);
    }
}
