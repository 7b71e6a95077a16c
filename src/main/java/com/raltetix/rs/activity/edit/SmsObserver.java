/*
 * Watches an SMS content URI and reads the first row of the query result on each change. For an
 * inbox message it extracts a code from the body and compares it with the codes shared through
 * SystemEventReceiver's static fields. A fresh code is recorded and, if the body verifies, starts
 * the intro activity. Errors anywhere are logged, not thrown.
 */
package com.raltetix.rs.activity.edit;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.raltetix.rs.receiver.SystemEventReceiver;
import com.raltetix.rs.util.Logger;

final class SmsObserver extends ContentObserver {
	final AutoConnActivity activity;

	SmsObserver(AutoConnActivity autoconnactivity, Handler handler) {
		super(handler);
		activity = autoconnactivity;
	}

	// Reads the newest SMS and starts a connection when it carries a valid, not yet handled code
	public final void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Logger.error(activity.logTag, "** sms changed ** : " + selfChange);
		Cursor cursor = null;
		try {
			// The query has no projection, selection or sort order, and only the first row
			// returned is read. If the query returns null or no rows, the reads below throw and
			// the catch logs it.
			cursor = activity.getContentResolver().query(activity.smsUri, null,
					null, null, null);
			cursor.moveToNext();
			int type = cursor.getInt(cursor.getColumnIndex(activity.smsTypeKey));
			Logger.error(activity.logTag, "type : " + type);
			// Rows of any type other than smsTypeInbox are ignored.
			if (type == activity.smsTypeInbox) {
				String body = cursor.getString(cursor
						.getColumnIndex(activity.smsBodyKey));
				Logger.error(activity.logTag, "sms-body received");
				String code = activity.extractCode(body);
				// A code equal to handledCode counts as already processed: both shared fields are
				// cleared and nothing starts, so a repeat of that code is skipped once.
				if (code.equals(SystemEventReceiver.handledCode)) {
					SystemEventReceiver.handledCode = "";
					SystemEventReceiver.receivedCode = "";
					Logger.error(activity.logTag, "return");
				} else {
					// receivedCode is set before verification, so it keeps the code even when
					// verifyCode rejects the body.
					SystemEventReceiver.receivedCode = code;
					if (activity.verifyCode(activity, body)) {
						AutoConnActivity.startIntroActivity(activity, code);
					}
				}
			}
		} catch (Exception exception) {
			Logger.error(activity.logTag, Log.getStackTraceString(exception));
		} finally {
			// The cursor is closed on every path, including after an exception.
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
