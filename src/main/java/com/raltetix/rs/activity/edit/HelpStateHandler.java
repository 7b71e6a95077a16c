/*
 * Handler that passes company status codes to applyStateMessage, where 410, 409 and every other
 * code each select a different description text.
 */
package com.raltetix.rs.activity.edit;

import android.os.Handler;
import android.os.Message;

import com.raltetix.rs.util.Logger;

/** 업체 상태 */
final class HelpStateHandler extends Handler {
    final HelpModeController owner;

    HelpStateHandler(HelpModeController owner) {
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        Logger.debug(owner.logTag, "helpStateHandler");
        owner.applyStateMessage(msg);
    }
}
