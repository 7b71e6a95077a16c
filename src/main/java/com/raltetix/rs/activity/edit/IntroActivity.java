/*
 * The entry screen sets the process-wide start state from its intent and starts IntroInitThread;
 * it then forwards every extra to AutoConnActivity and finishes at once, so it never stays in the
 * back stack.
 */
package com.raltetix.rs.activity.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.raltetix.common.AgentState;
import com.raltetix.rs.receiver.SystemEventReceiver;

/** The launcher: starts the engine and opens the connection screen with the start's extras. */
public class IntroActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Any counterkey extra switches help mode on, even an empty one; a start without that
        // extra sets the flag back to false.
        AgentState.helpMode = intent.hasExtra("counterkey");
        String code = intent.getStringExtra("conncode");
        // A start without conncode keeps the code stored earlier.
        if (code != null) {
            SystemEventReceiver.handledCode = code;
        }
        new IntroInitThread(this).start();
        Intent next = new Intent(this, AutoConnActivity.class);
        if (intent.getExtras() != null) {
            next.putExtras(intent.getExtras());
        }
        startActivity(next);
        finish();
    }
}
