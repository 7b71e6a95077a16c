/*
 * Background job behind the end button: it disables controls, cancels the pending request when
 * ConnectMode holds a guid, reports state 23 and finishes the activity.
 */
package com.raltetix.rs.activity.edit;

import android.rsupport.rs.service.RemoteApiService;

import com.raltetix.rs.net.mode.ConnectMode;

/** 요청 취소 */
final class RequestCancelRunnable implements Runnable {
    final HelpModeController owner;

    RequestCancelRunnable(HelpModeController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {

        // API 동작이 시작되었음을 표시한다.
        owner.activity.sendButtonState(false);
        owner.interfaceHandler
                .sendEmptyMessage(1);

        // 진행중인 요청이 있으면 취소한다.
        if (ConnectMode.getInstance().guid != null) {

            // A result of 100 counts as cancelled; otherwise the cancel is sent once more and its
            // result is ignored.
            boolean cancelled = ConnectMode.getInstance()
                    .cancelRequest(ConnectMode.getInstance().guid) == 100;

            if (!cancelled) {
                ConnectMode.getInstance()
                        .cancelRequest(ConnectMode.getInstance().guid);
            }
        }

        // 작업 종료를 표시한다.
        owner.activity.sendButtonState(true);
        RemoteApiService.notifyState(23);
        owner.activity.finish();
    }
}
