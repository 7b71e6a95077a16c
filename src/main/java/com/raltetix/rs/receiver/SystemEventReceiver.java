/*
 * Forwards screen-on, screen-off and battery broadcasts to the server as session events, and drops
 * them while no session is live. It also holds two static code strings that other components read
 * and write.
 */
package com.raltetix.rs.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.raltetix.rs.engine.session.core.ConnectionManager;

/** Reports screen and battery events over a live session. */
public class SystemEventReceiver extends BroadcastReceiver {
    /** The code that the app was last started with. */
    public static String handledCode = "";
    /** The code of the last SMS read. */
    public static String receivedCode = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectionManager session = ConnectionManager.getInstance(null);
        if (!ConnectionManager.connected || session == null) {
            return;
        }
        String name;
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            name = "screen_on";
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            name = "screen_off";
        } else {
            // Every other action is taken as a battery change: level 57 sends "battery_57", and a
            // missing level sends "battery_-1".
            name = "battery_" + intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        }
        session.send("event", "name", name);
    }
}
