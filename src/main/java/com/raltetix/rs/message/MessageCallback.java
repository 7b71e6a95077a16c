/*
 * ConnectionManager.register calls onMessage from its main-looper handler, with the registered
 * what.
 */
package com.raltetix.rs.message;

import android.os.Message;

/** Receives a message that the session delivers on the main thread. */
public interface MessageCallback {
    void onMessage(Message message);
}
