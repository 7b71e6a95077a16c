package com.raltetix.rs.activity.edit;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.raltetix.rs.config.AppConfig;
import com.raltetix.rs.util.AppUtil;
import com.raltetix.rs.util.Logger;

final class PhoneNumberHandler extends Handler {
	final AutoConnActivity activity;

	PhoneNumberHandler(AutoConnActivity autoconnactivity) {
		super();
		activity = autoconnactivity;
	}

	public final void handleMessage(Message message) {
		// When the phone is unavailable nothing changes, not even the button state.
		if (!AppUtil.isPhoneUnavailable(AutoConnActivity.instance)) {
			activity.phoneNumber = AppUtil
					.getPhoneNumber(AutoConnActivity.instance);
			// A missing or blank number, or auto connect turned off, clears the number, disables
			// the button and opens the manual connection screen.
			if (activity.phoneNumber == null
					|| activity.phoneNumber.trim().equals("")
					|| !AppConfig.autoConnectEnabled) {
				activity.phoneNumber = "";
				activity.connectButton.setEnabled(false);
				Intent intent = new Intent(activity, ManualConnActivity.class);
				activity.startActivity(intent);
			} else {
				activity.connectButton.setEnabled(true);
				if (AppUtil.isKoreanRegion(AutoConnActivity.instance)) {
					// Numbers with the 82 country code are shown and kept in the local 0-prefixed form
					if (activity.phoneNumber.length() != 0
							&& activity.phoneNumber.substring(0, 2).equals("82")) {
						// Offsets 2, 4, 8 and 12 split the digits after the 82 prefix, and a 0 is
						// put in front of the result; other lengths are shown unsplit.
						if (activity.phoneNumber.length() == 12) {
							activity.displayedNumber = "0" + AutoConnActivity.formatPhoneNumber(
									activity, 2, 4, 8, 12);
						} else if (activity.phoneNumber.length() == 11) {
							activity.displayedNumber = "0" + AutoConnActivity.formatPhoneNumber(
									activity, 2, 4, 7, 11);
						} else {
							activity.displayedNumber = "0" + activity.phoneNumber.substring(2);
						}
						activity.phoneNumberView
								.setText(activity.displayedNumber);
						// The stored number swaps 82 for a leading 0, e.g. 821012345678 becomes
						// 01012345678.
						activity.phoneNumber = "0" + activity.phoneNumber.substring(2,
								activity.phoneNumber.length());
					} else if (activity.phoneNumber.length() != 0
							&& activity.phoneNumber.substring(0, 2).equals("01")) {
						// Local numbers split at 3, 7, 11 for 11 digits or 3, 6, 10 for 10 digits,
						// other lengths are shown unsplit; the stored number is kept unchanged.
						if (activity.phoneNumber.length() == 11) {
							activity.displayedNumber = AutoConnActivity
									.formatPhoneNumber(activity, 0, 3, 7, 11);
						} else if (activity.phoneNumber.length() == 10) {
							activity.displayedNumber = AutoConnActivity
									.formatPhoneNumber(activity, 0, 3, 6, 10);
						} else {
							activity.displayedNumber = activity.phoneNumber;
						}
						activity.phoneNumberView
								.setText(activity.displayedNumber);
					} else {
						// Any other prefix is shown and stored exactly as received.
						activity.phoneNumberView.setText(activity.phoneNumber);
						activity.displayedNumber = activity.phoneNumber;
					}
				} else {
					activity.phoneNumberView.setText(activity.phoneNumber);
					activity.displayedNumber = activity.phoneNumber;
				}
				// Logged only when a number was accepted.
				Logger.debug(activity.logTag, "phoneNumber" + activity.phoneNumber);
			}
		}
	}
}
