/*
 * Ties a support session's lifetime to this started service: when Android destroys the service, a
 * connected session is stopped.
 */
package com.raltetix.rs.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.raltetix.rs.engine.session.core.ConnectionManager;

/** Runs while a support session is live; ending it ends the session. */
public class SupportService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers getInstance returning no session, and stop runs on its own thread
        // so onDestroy doesn't wait for it.
        final ConnectionManager session = ConnectionManager.getInstance(null);
        if (ConnectionManager.connected && session != null) {
            new Thread() {
                public void run() {
                    session.stop();
                }
            }.start();
        }
    }
}
