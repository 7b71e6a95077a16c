/*
 * Message callback that hides progress and shows an agree/reject dialog whose buttons report back
 * through this listener to ManualConnCallback. The agreement text depends on whether the M3 server
 * is used.
 */
package com.raltetix.rs.activity.edit;

import android.os.Message;

import com.raltetix.rs.activity.qihoo360.R;
import com.raltetix.rs.dialog.AlertBuilder;
import com.raltetix.rs.message.MessageCallback;

/** 확인메시지 */
final class ConfirmDialogListener implements MessageCallback {
    final ManualConnCallback owner;

    ConfirmDialogListener(ManualConnCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void onMessage(Message msg) {
        owner.activity.showProgress(false);
        AlertBuilder alert = new AlertBuilder(owner.activity.activity);
        alert.setNegativeButton(R.string.user_reject, new RejectClickListener(this));
        alert.setPositiveButton(R.string.user_accept, new AcceptClickListener(this));

        // 동의 제목 설정
        alert.setTitle(R.string.user_agree_title);
        // Not cancelable, so a back press cannot close the dialog without an answer.
        alert.setCancelable(false);
        // 동의 내용 설정
        if (ManualConnActivity.usesM3Server()) {
            alert.setMessage(R.string.user_agree_m3);
        } else {
            alert.setMessage(R.string.user_agree);
        }
        // 다이얼로그 표시
        alert.create().show();

        // 버튼에 포커스 표시
        alert.getButton().requestFocus();

        // Called after show; the accept and reject listeners report the close through
        // onAgreeDialogClosed.
        owner.activity.onAgreeDialogShown();
    }
}
