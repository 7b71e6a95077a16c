/*
 * AlertDialog.Builder that keeps the dialog from its last create, so callers can reach its
 * positive button, and that can add one EditText whose text getInputText returns.
 */
package com.raltetix.rs.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

/** An alert builder that remembers its dialog, optionally with a text field. */
public class AlertBuilder extends AlertDialog.Builder {
    private AlertDialog dialog;
    private EditText input;

    public AlertBuilder(Context context) {
        super(context);
    }

    /** Adds a text field of the given input type. */
    public AlertBuilder setInput(int inputType) {
        input = new EditText(getContext());
        input.setInputType(inputType);
        setView(input);
        return this;
    }

    public String getInputText() {
        // Requires setInput first; until then input is null.
        return input.getText().toString();
    }

    @Override
    public AlertDialog create() {
        dialog = super.create();
        return dialog;
    }

    /** The button to focus, once the dialog is shown. */
    public Button getButton() {
        // Requires create first, because dialog is null before it; before show the button has not
        // been built yet.
        return dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    }
}
