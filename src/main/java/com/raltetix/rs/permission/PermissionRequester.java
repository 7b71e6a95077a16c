/*
 * The update check runs on its own thread: it reads this install's versionCode, asks the server,
 * and passes the first answer field as an int to the task on that same thread, so the task has to
 * post to the main thread before it touches views. requestDefault opens the app's store listing
 * with a view intent built from the package name.
 */
package com.raltetix.rs.permission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.raltetix.rs.callback.ConnectionTask;
import com.raltetix.rs.util.AppUtil;
import com.raltetix.rs.util.Logger;

/** The update check of this version, and the way to the update. */
public final class PermissionRequester {
    /** Asks the server on a thread whether this version needs an update: -1 unreachable, 0 no, 1 yes. */
    public static void request(final Activity activity, final ConnectionTask task) {
        new Thread() {
            public void run() {
                int result = -1;
                try {
                    int version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                    result = Integer.parseInt(AppUtil.query(activity, "update", "version", String.valueOf(version))[0]);
                } catch (Exception e) {
                    Logger.error("PermissionRequester", e.toString());
                }
                task.onResult(result);
            }
        }.start();
    }

    /** Opens the app's store page. */
    public static void requestDefault(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
    }
}
