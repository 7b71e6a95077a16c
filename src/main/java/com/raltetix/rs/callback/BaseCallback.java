/*
 * During connect, onRequest runs when consent is needed, and onResult(false) runs on the caller's
 * thread when the attempt fails. The answer goes through sendAgreement, which runs
 * ConnectionManager.agree on a new thread and passes its result to onResult, so onResult can run
 * off the main thread. A missing manager counts as failure.
 */
package com.raltetix.rs.callback;

import com.raltetix.rs.engine.session.core.ConnectionManager;

/** Receives the course of one connection attempt. */
public abstract class BaseCallback {
    /** The attempt ended: true when the session is live. */
    public abstract void onResult(boolean success);

    /** The server asks for the user's consent; answer it with sendAgreement. */
    public abstract void onRequest();

    /** Sends the user's answer over the session; the outcome reaches onResult. */
    public final void sendAgreement(final boolean accept) {
        final ConnectionManager session = ConnectionManager.getInstance(null);
        new Thread() {
            public void run() {
                onResult(session != null && session.agree(accept));
            }
        }.start();
    }
}
