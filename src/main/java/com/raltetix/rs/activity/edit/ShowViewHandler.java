/*
 * Makes the activity's progress circle visible, the counterpart of HideViewHandler. Posting here
 * lets code on other threads change the view.
 */
package com.raltetix.rs.activity.edit;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class ShowViewHandler extends Handler {
	final AutoConnActivity activity;

	ShowViewHandler(AutoConnActivity autoconnactivity) {
		super();
		activity = autoconnactivity;
	}

	/**
	 * The message contents are ignored.
	 */
	public final void handleMessage(Message message) {
		activity.progressCircle.setVisibility(View.VISIBLE);
	}
}
