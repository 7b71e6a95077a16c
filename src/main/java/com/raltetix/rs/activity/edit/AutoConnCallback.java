/*
 * Reports the outcome of a connection attempt to RemoteApiService, and on request registers an
 * agreement dialog with the activity's connector.
 */
package com.raltetix.rs.activity.edit;

import android.rsupport.rs.service.RemoteApiService;

import com.raltetix.rs.config.AppConfig;
import com.raltetix.rs.callback.BaseCallback;

final class AutoConnCallback extends BaseCallback {
	final AutoConnActivity activity;

	AutoConnCallback(AutoConnActivity autoconnactivity) {
		super();
		activity = autoconnactivity;
	}

	public final void onResult(boolean success) {
		// Button state and reset run before the notification whatever the outcome; the state code
		// is 18 or 12 on success and 22 or 25 on failure, chosen by AppConfig.altMode.
		activity.sendButtonState(true);
		activity.resetState();
		if (success) {
			if (AppConfig.altMode) {
				RemoteApiService.notifyState(18);
			} else {
				RemoteApiService.notifyState(12);
			}
		} else if (AppConfig.altMode) {
			RemoteApiService.notifyState(22);
		} else {
			RemoteApiService.notifyState(25);
		}
	}

	public final void onRequest() {
		// The AgreementCallback is given this object so its dialog and buttons reach the same
		// activity.
		activity.getConnector().register(new AgreementCallback(this), 0);
	}
}
