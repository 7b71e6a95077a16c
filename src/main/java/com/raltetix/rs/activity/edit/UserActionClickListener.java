package com.raltetix.rs.activity.edit;

import android.view.View;

import com.raltetix.rs.activity.qihoo360.R;

/**
 * Shared click listener for UserActionActivity that dispatches on view id: close, phone request
 * and chatting each call their own activity method, and any other id is ignored.
 */
final class UserActionClickListener implements View.OnClickListener {
    final UserActionActivity activity;

    UserActionClickListener(UserActionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if (v.getId() == R.id.close) {
            activity.onCloseClicked();
        } else if (v.getId() == R.id.phonerequest) {
            activity.requestPhone();
        } else if (v.getId() == R.id.chatting) {
            activity.openChatting();
        }
    }
}
