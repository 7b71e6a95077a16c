/*
 * Thread that calls the activity's disposeConnection off the calling thread; start() launches it
 * right after createConnection.
 */
package com.raltetix.rs.activity.edit;

/** 연결을 해제하는 쓰레드 */
final class HelpModeStopThread extends Thread {
    final HelpModeController owner;

    HelpModeStopThread(HelpModeController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.activity.disposeConnection();
    }
}
