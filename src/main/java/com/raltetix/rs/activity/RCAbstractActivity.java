/*
 * Base activity for the connection screens that is also the session's ActivityCallback, and adds a
 * settable log tag and a way to hide its task.
 */
package com.raltetix.rs.activity;

import android.app.Activity;

import com.raltetix.rs.ActivityCallback;

/** Base of the connection screens. */
public abstract class RCAbstractActivity extends Activity implements ActivityCallback {
    public String logTag;

    public void setLogTag(String tag) {
        logTag = tag;
    }

    /** Moves the whole task behind the other apps, so the session goes on. */
    public void moveToBackground() {
        moveTaskToBack(true);
    }
}
