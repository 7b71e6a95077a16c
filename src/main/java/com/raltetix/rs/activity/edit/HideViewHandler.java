package com.raltetix.rs.activity.edit;

import android.os.Handler;
import android.os.Message;

final class HideViewHandler extends Handler {
	final AutoConnActivity activity;

	HideViewHandler(AutoConnActivity autoconnactivity) {
		super();
		activity = autoconnactivity;
	}

	/**
	 * 4 is View.INVISIBLE, so the circle still keeps its layout space.
	 */
	public final void handleMessage(Message message) {
		activity.progressCircle.setVisibility(4);
	}
}
