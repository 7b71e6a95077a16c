/*
 * Background job that sends the company code and the user's field values to ConnectMode as a
 * connection request. It first disables controls through the activity and interfaceHandler message
 * 1. On success it starts response-code polling with codeHandler message 0. Otherwise it reports
 * state 20, posts the message for error 20002 and re-enables controls.
 */
package com.raltetix.rs.activity.edit;

import android.rsupport.rs.service.RemoteApiService;
import android.widget.EditText;

import com.raltetix.rs.error.ErrorCodes;
import com.raltetix.rs.net.mode.ConnectMode;
import com.raltetix.rs.util.Logger;

/** 업체 접속 요청 */
final class CompanyConnectionRunnable implements Runnable {
    final HelpModeController owner;

    CompanyConnectionRunnable(HelpModeController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {

        // 작업 시작을 표시한다.
        owner.activity.sendButtonState(false);
        owner.interfaceHandler
                .sendEmptyMessage(1);

        // 사용자 입력 값들을 읽어들인다.
        String counterKey = owner.counterKey;
        EditText[] texts = owner.inputFields;
        // Stays null when no input fields were built, and null is then passed on as the inputs.
        String[] inputs = null;
        if (texts != null) {
            inputs = new String[texts.length];
            for (int i = 0; inputs.length > i; i++) {
                inputs[i] = texts[i].getText().toString();
            }
        }

        String result = ConnectMode.getInstance().requestConnection(counterKey,
                inputs);

        // Only the string "100" counts as success; every other result code takes the failure
        // branch.
        if (result.equals("100")) {
            Logger.debug(owner.logTag,
                    "GUID : " + ConnectMode.getInstance().guid);
            owner.codeHandler
                    .sendEmptyMessage(0);
        } else {
            RemoteApiService.notifyState(20);
            owner.activity.postStatus(ErrorCodes.getMessage(20002));
            owner.activity.sendButtonState(true);
            owner.interfaceHandler
                    .sendEmptyMessage(0);

        }
    }
}
