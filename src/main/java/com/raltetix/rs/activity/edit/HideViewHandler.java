/*
 * Hides the activity's progress circle when any message arrives, so code on other threads can
 * change the view by posting here.
 */
package com.raltetix.rs.activity.edit;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class HideViewHandler extends Handler {
	final AutoConnActivity activity;

	HideViewHandler(AutoConnActivity autoconnactivity) {
		super();
		activity = autoconnactivity;
	}

	/**
	 * The circle still keeps its layout space.
	 */
	public final void handleMessage(Message message) {
		activity.progressCircle.setVisibility(View.INVISIBLE);
	}
}
