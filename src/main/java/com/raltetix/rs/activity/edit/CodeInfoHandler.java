/*
 * Handler that logs and has HelpModeController re-check the response code; updateCodeStatus
 * re-posts delayed message 0 here, which makes this a polling loop.
 */
package com.raltetix.rs.activity.edit;

import android.os.Handler;
import android.os.Message;

import com.raltetix.rs.util.Logger;

/** 응답코드 처리 */
final class CodeInfoHandler extends Handler {
    final HelpModeController owner;

    CodeInfoHandler(HelpModeController owner) {
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        Logger.debug(owner.logTag, "codeInfoHandler");
        owner.updateCodeStatus();

    }
}
