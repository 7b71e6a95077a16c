/*
 * Caches whether SupportService appears among the running services: check scans the
 * ActivityManager list and sets the flag, while isRunning only reads the cached value, so the
 * answer is as fresh as the last check. init sets the flag back to false.
 */
package com.raltetix.rs.process;

import android.app.ActivityManager;
import android.content.Context;

import com.raltetix.rs.service.SupportService;

/** Tells whether a support session already runs, i.e. SupportService is running. */
public final class ProcessChecker {
    private static boolean running;

    public static void init(Context context) {
        running = false;
    }

    public static void check(Context context) {
        running = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(SupportService.class.getName())) {
                running = true;
            }
        }
    }

    public static boolean isRunning(Context context) {
        return running;
    }
}
