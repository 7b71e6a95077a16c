package com.raltetix.rs.util;

import android.util.Log;

/**
 * Thin wrappers over android.util.Log; String.valueOf turns a null tag, or a null error message,
 * into "null".
 */
public final class Logger {
    public static void debug(String tag, String msg) {
        Log.d(String.valueOf(tag), msg);
    }

    public static void error(String tag, String msg) {
        Log.e(String.valueOf(tag), String.valueOf(msg));
    }
}
