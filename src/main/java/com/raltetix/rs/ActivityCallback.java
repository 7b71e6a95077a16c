/*
 * The four hooks that the session uses to reach the screen registered through
 * ConnectionManager.setCallback.
 */
package com.raltetix.rs;

/** What the session tells the screen that started it; ConnectionManager calls these on the main thread. */
public interface ActivityCallback {
    void onConnected();

    void closePage();

    void showUnlockNotification();

    void showLockStatus();
}
