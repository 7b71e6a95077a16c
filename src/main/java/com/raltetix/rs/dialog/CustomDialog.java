/*
 * The constructor turns cancelling off, so every CustomDialog starts non-cancelable; callers can
 * still change that afterwards.
 */
package com.raltetix.rs.dialog;

import android.app.AlertDialog;
import android.content.Context;

/** The agent's message dialog; closed only by its buttons. */
public class CustomDialog extends AlertDialog {
    public CustomDialog(Context context) {
        super(context);
        setCancelable(false);
    }
}
