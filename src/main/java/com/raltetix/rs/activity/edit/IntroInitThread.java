/*
 * Thread that initializes ConnectionManager with a null argument and then starts it, so this setup
 * runs off the thread that launches it.
 */
package com.raltetix.rs.activity.edit;

import com.raltetix.rs.engine.session.core.ConnectionManager;

/** 초기화 쓰레드. */
final class IntroInitThread extends Thread {
    final IntroActivity activity;

    IntroInitThread(IntroActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ConnectionManager.init(null);
        ConnectionManager.start();
    }
}
