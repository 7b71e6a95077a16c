/*
 * Wraps a single CustomDialog made in the constructor: every setter changes that same dialog, and
 * create only returns it, so repeated calls give the same instance. Listeners have to be set
 * before addButtons, which copies them into the buttons at that moment.
 */
package com.raltetix.rs.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.raltetix.rs.activity.qihoo360.R;

/** Builds the update dialogs: the update question with confirm and cancel, or a message with one button. */
public class CustomDialogBuilder {
    private final Context context;
    private final CustomDialog dialog;
    private DialogInterface.OnClickListener confirmListener;
    private DialogInterface.OnClickListener cancelListener;

    public CustomDialogBuilder(Context context) {
        this.context = context;
        dialog = new CustomDialog(context);
    }

    public void setConfirmListener(DialogInterface.OnClickListener listener) {
        confirmListener = listener;
    }

    public void setCancelListener(DialogInterface.OnClickListener listener) {
        cancelListener = listener;
    }

    /** The update question with the confirm and cancel buttons. */
    public void addButtons() {
        dialog.setMessage(context.getString(R.string.update_need));
        // The listeners are read now, so a later setConfirmListener or setCancelListener doesn't
        // change these buttons; a null listener leaves a button that only closes the dialog.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.update_confirm), confirmListener);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.update_cancel), cancelListener);
    }

    public void setButton(String title, DialogInterface.OnClickListener listener) {
        // Uses the positive slot, so after addButtons it replaces the confirm button's label and
        // listener.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, title, listener);
    }

    public void setMessage(String message) {
        dialog.setMessage(message);
    }

    public CustomDialog create() {
        return dialog;
    }

    /** The button to focus, once the dialog is shown. */
    public View getFocusView() {
        // Before show the button doesn't exist yet, and this returns null.
        return dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    }
}
