/*
 * Runs the same flow as ScreenLockFunction with locks() false, so it sends "unlock" and calls
 * showLockStatus.
 */
package com.raltetix.rs.activity.lock;

/** The unlock entry of the notification: unlocks the screen and offers locking again. */
public class ScreenUnlockFunction extends ScreenLockFunction {
    @Override
    protected boolean locks() {
        return false;
    }
}
