/*
 * Handler that sets the waiting text and then builds the input fields; a positive message code
 * makes showInputFields replace that text with the guide and hide the connection image.
 */
package com.raltetix.rs.activity.edit;

import android.os.Handler;
import android.os.Message;

import com.raltetix.rs.activity.qihoo360.R;
import com.raltetix.rs.util.Logger;

/** 입력화면 UI */
final class InputUiHandler extends Handler {
    final HelpModeController owner;

    InputUiHandler(HelpModeController owner) {
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        Logger.debug(owner.logTag, "inputUIHandler");
        // 접속자 정보 Wait 문구를 나타낸다.
        owner.descText.setText(R.string.help_mode_requestWait);
        owner.showInputFields(msg);
    }
}
