/*
 * An invisible activity run from the notification's lock entry: it records the choice in
 * AgentState, tells the server, swaps the notification through the session's screen callback, and
 * finishes at once. ScreenUnlockFunction reuses this whole flow by overriding locks.
 */
package com.raltetix.rs.activity.lock;

import android.app.Activity;
import android.os.Bundle;

import com.raltetix.common.AgentState;
import com.raltetix.rs.engine.session.core.ConnectionManager;

/** The lock entry of the notification: locks the screen for the session and offers unlocking. */
public class ScreenLockFunction extends Activity {
    /** True to lock, false to unlock. */
    protected boolean locks() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean lock = locks();
        AgentState.userActionMode = lock;
        ConnectionManager session = ConnectionManager.getInstance(null);
        // With no manager the state flag still changes, but nothing is sent or shown.
        if (session != null) {
            session.send("event", "name", lock ? "lock" : "unlock");
            if (session.callback != null) {
                if (lock) {
                    session.callback.showUnlockNotification();
                } else {
                    session.callback.showLockStatus();
                }
            }
        }
        finish();
    }
}
