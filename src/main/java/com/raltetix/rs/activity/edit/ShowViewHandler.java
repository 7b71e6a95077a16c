package com.raltetix.rs.activity.edit;

import android.os.Handler;
import android.os.Message;

final class ShowViewHandler extends Handler {
	final AutoConnActivity activity;

	ShowViewHandler(AutoConnActivity autoconnactivity) {
		super();
		activity = autoconnactivity;
	}

	/**
	 * 0 is View.VISIBLE; the message contents are ignored.
	 */
	public final void handleMessage(Message message) {
		activity.progressCircle.setVisibility(0);
	}
}
