/*
 * Handler that enables or disables the connect button and input fields; background jobs post 0 to
 * enable and 1 to disable, so the widgets change on this handler's thread.
 */
package com.raltetix.rs.activity.edit;

import android.os.Handler;
import android.os.Message;

import com.raltetix.rs.util.Logger;

/** 인터페이스 설정을 도와주는 핸들러 */
final class HelpInterfaceHandler extends Handler {
    final HelpModeController owner;

    HelpInterfaceHandler(HelpModeController owner) {
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        Logger.debug(owner.logTag, "helpInterface");

        // 인자로 0이 주어질 경우 true.
        if (msg.what == 0) {
            owner.setControlsEnabled(true);
        } else {
            owner.setControlsEnabled(false);
        }
    }
}
