/*
 * Handler that calls postProgress(true) and shows msg.obj as a toast; the sender must put a String
 * in obj or the cast throws.
 */
package com.raltetix.rs.activity.edit;

import android.os.Handler;
import android.os.Message;

import com.raltetix.rs.util.AppUtil;

/** 다이얼로그 핸들러 */
final class MessageDialogHandler extends Handler {
    final ManualConnActivity activity;

    MessageDialogHandler(ManualConnActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        activity.postProgress(true);
        AppUtil.showToast((String) msg.obj);
    }
}
