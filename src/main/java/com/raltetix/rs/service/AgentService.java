/*
 * A started service that handles one command per start and then stops that start id. It returns
 * START_NOT_STICKY, so a killed process doesn't restart it.
 */
package com.raltetix.rs.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.raltetix.rs.activity.edit.AutoConnActivity;
import com.raltetix.rs.activity.edit.UserActionActivity;
import com.raltetix.rs.engine.session.core.ConnectionManager;

/** Carries out the agent's commands: `type` close ends the session and the app, useraction opens the session screen. */
public class AgentService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String type = intent == null ? null : intent.getStringExtra("type");
        if ("close".equals(type)) {
            final ConnectionManager session = ConnectionManager.getInstance(null);
            if (session != null) {
                // stop sends a server request, so it runs on its own thread while the exit intent
                // goes out at once.
                new Thread() {
                    public void run() {
                        session.stop();
                    }
                }.start();
            }
            Intent exit = new Intent(this, AutoConnActivity.class);
            exit.putExtra("exit", true);
            // CLEAR_TOP with SINGLE_TOP brings an existing AutoConnActivity forward with the exit
            // extra, delivered to onNewIntent, instead of stacking a new copy; NEW_TASK is
            // required when a service starts an activity.
            exit.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(exit);
        } else if ("useraction".equals(type)) {
            startActivity(new Intent(this, UserActionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
