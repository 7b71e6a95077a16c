package com.raltetix.rs.activity.edit;

import com.raltetix.rs.callback.BaseCallback;

/** 접속 콜백 */
final class ManualConnCallback extends BaseCallback {
    final ManualConnActivity activity;

    ManualConnCallback(ManualConnActivity activity) {
        this.activity = activity;
    }

    /**
     * Input is re-enabled and onConnectFinished is called on both outcomes. statusHandler fires
     * only on success.
     */
    @Override
    public final void onResult(boolean success) {
        activity.postProgress(true);

        if (success) {
            activity.statusHandler.sendEmptyMessage(0);
        }

        activity.onConnectFinished();
    }

    @Override
    public final void onRequest() {
        // The confirm dialog opens when the connector delivers the registered message.
        activity.getConnector().register(new ConfirmDialogListener(this),
                0);
    }
}
