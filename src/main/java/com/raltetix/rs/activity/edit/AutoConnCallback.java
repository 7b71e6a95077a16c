package com.raltetix.rs.activity.edit;

import android.rsupport.rs.service.RemoteApiService;

import com.raltetix.common.AppConfig;
import com.raltetix.rs.callback.BaseCallback;

final class AutoConnCallback extends BaseCallback {
	final AutoConnActivity activity;

	AutoConnCallback(AutoConnActivity autoconnactivity) {
		super();
		activity = autoconnactivity;
	}

	/**
	 * Button and activity state are reset first; the reported code depends on both the result and
	 * altMode.
	 */
	public final void onCompleted(boolean flag) {
		activity.sendButtonState(true);
		activity.resetState();
		if (flag) {
			if (AppConfig.altMode) {
				RemoteApiService.reportSuccess(18);
			} else {
				RemoteApiService.reportSuccess(12);
			}
		} else if (AppConfig.altMode) {
			RemoteApiService.reportFailure(22);
		} else {
			RemoteApiService.reportFailure(25);
		}
	}

	/**
	 * Agreement requests are answered through AgreementCallback, with argument 0.
	 */
	public final void onAgreementRequested() {
		activity.getController().request(new AgreementCallback(this), 0);
	}
}
