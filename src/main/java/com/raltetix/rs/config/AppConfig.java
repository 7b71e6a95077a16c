/*
 * Mutable static switches and the default server of this build; a change made at runtime lasts for
 * the rest of the process and is not saved.
 */
package com.raltetix.rs.config;

/** Settings of this build. */
public final class AppConfig {
    /** The server used until the `setting` preference `address` names another (host:port). */
    public static String serverAddress = "relay.example";
    /** Manual entry with the on-screen number pad instead of the keyboard. */
    public static boolean useKeypad = false;
    public static boolean autoConnVisible = true;
    public static boolean autoConnectEnabled = true;
    /** A start without extras checks for an update first. */
    public static boolean useUpdateExtra = true;
    public static boolean altMode = false;
    public static boolean skipCompanyState = false;
}
