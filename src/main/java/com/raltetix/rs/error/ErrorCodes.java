/*
 * Turns numeric codes into localized strings: three known codes get their own messages, and every
 * other one, including 0 and -1, gets the generic connect-failure text. getMessage uses
 * AppUtil.currentActivity as its context, so an activity has to be current when it is called.
 */
package com.raltetix.rs.error;

import android.content.Context;

import com.raltetix.rs.activity.qihoo360.R;
import com.raltetix.rs.util.AppUtil;

/** An error of the agent, with the localized message of its code. */
public class ErrorCodes extends Exception {
    public ErrorCodes(Context context, int code, Throwable cause) {
        super(message(context, code), cause);
    }

    public static String getMessage(int code) {
        return message(AppUtil.currentActivity, code);
    }

    private static String message(Context context, int code) {
        int id;
        switch (code) {
            case 20002:
                id = R.string.err_nohost;
                break;
            case 20003:
                id = R.string.err_failnetwork;
                break;
            case 20004:
                id = R.string.err_notregistered;
                break;
            default:
                id = R.string.err_connectfail;
                break;
        }
        return context.getString(id);
    }
}
