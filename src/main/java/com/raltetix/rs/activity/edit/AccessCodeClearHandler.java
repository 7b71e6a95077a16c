/*
 * Handler that empties the access code field of ManualConnActivity whenever any message arrives,
 * ignoring the message contents.
 */
package com.raltetix.rs.activity.edit;

import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import com.raltetix.rs.activity.qihoo360.R;

/** 접속코드를 리셋한다. */
final class AccessCodeClearHandler extends Handler {
    final ManualConnActivity activity;

    AccessCodeClearHandler(ManualConnActivity activity) {
        this.activity = activity;
    }

    /**
     * The no-argument Handler constructor binds to the creating thread's looper, so the field is
     * changed on that thread.
     */
    @Override
    public final void handleMessage(Message msg) {
        ((EditText) activity.findViewById(R.id.accesscode))
                .setText("");
    }
}
