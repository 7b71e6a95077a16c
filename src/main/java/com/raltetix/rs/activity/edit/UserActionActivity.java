/*
 * The session control screen: its three buttons share one UserActionClickListener, and its actions
 * either pass the close to AgentService or send requests through the shared ConnectionManager. If
 * no session is live when the screen opens, it starts StartupThread. Each dialog it builds is kept
 * in the dialog field, so listeners can reach the one on screen.
 */
package com.raltetix.rs.activity.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import com.raltetix.rs.activity.qihoo360.R;
import com.raltetix.rs.dialog.AlertBuilder;
import com.raltetix.rs.engine.session.core.ConnectionManager;
import com.raltetix.rs.service.AgentService;

/** The screen of a live session: end it, ask for a call back, or chat with the supporter. */
public class UserActionActivity extends Activity {
    /**
     * The last dialog built here; the positive-button wrapper in requestPhone reads it on each
     * click.
     */
    AlertDialog dialog;
    String selectedNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.useraction);
        UserActionClickListener listener = new UserActionClickListener(this);
        findViewById(R.id.close).setOnClickListener(listener);
        findViewById(R.id.phonerequest).setOnClickListener(listener);
        findViewById(R.id.chatting).setOnClickListener(listener);
        // With no live session the screen starts StartupThread; with a live one it only offers its
        // buttons.
        if (!ConnectionManager.connected) {
            new StartupThread(this).start();
        }
    }

    final void onCloseClicked() {
        // Closing is passed to AgentService with type close; that service stops the session on a
        // thread of its own and sends AutoConnActivity an exit.
        Intent intent = new Intent(this, AgentService.class);
        intent.putExtra("type", "close");
        startService(intent);
        finish();
    }

    /** Asks for the number to call back; a blank one keeps the dialog open. */
    final void requestPhone() {
        AlertBuilder builder = new AlertBuilder(this);
        builder.setTitle(R.string.requestcall_title);
        builder.setInput(InputType.TYPE_CLASS_PHONE);
        // The null listener is only a placeholder that makes the dialog create the positive button
        // with its label.
        builder.setPositiveButton(R.string.update_ok, null);
        builder.setNegativeButton(R.string.update_cancel, new DismissDialogListener(this));
        dialog = builder.create();
        dialog.show();
        final PhoneNumberClickListener ok = new PhoneNumberClickListener(this, builder);
        // AlertDialog dismisses itself after any builder listener, so the button's own View
        // listener is replaced instead, which lets PhoneNumberClickListener keep the dialog open.
        // getButton returns the button only after show, so this wiring has to follow
        // dialog.show().
        builder.getButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ok.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        });
    }

    /** Sends the call-back request over the session. */
    static void startCall(Activity activity, String number) {
        // getInstance(null) never creates a manager, so with no session the request is dropped
        // without notice.
        ConnectionManager session = ConnectionManager.getInstance(null);
        if (session != null) {
            session.send("call", "number", number);
        }
    }

    /** Sends a line to the supporter over the session. */
    final void openChatting() {
        final AlertBuilder builder = new AlertBuilder(this);
        builder.setTitle(R.string.chatting_title);
        builder.setInput(InputType.TYPE_CLASS_TEXT);
        builder.setPositiveButton(R.string.update_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                ConnectionManager session = ConnectionManager.getInstance(null);
                String text = builder.getInputText();
                // Blank or all-space text is not sent; the dialog still closes, because this is
                // the builder's normal positive listener.
                if (session != null && text.trim().length() > 0) {
                    session.send("chat", "text", text);
                }
            }
        });
        builder.setNegativeButton(R.string.update_cancel, new DismissDialogListener(this));
        dialog = builder.create();
        dialog.show();
    }
}
