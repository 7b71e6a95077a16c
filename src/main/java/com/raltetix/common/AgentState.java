/*
 * Static flags and the last posted notification, kept for the whole process and read or written
 * directly by any screen or service; nothing here resets them.
 */
package com.raltetix.common;

import android.app.Notification;

/** State of the agent shared by its screens and services. */
public final class AgentState {
    /** Started for a help request (the intent had a counter key). */
    public static boolean helpMode;
    /** The lock or unlock entry posted last. */
    public static Notification notification;
    /** The user locked the screen during the session. */
    public static boolean userActionMode;
    public static boolean returnToAutoConn;
    public static boolean exitCommand;
    public static boolean closePage;
}
