/*
 * Static helpers shared by the app's screens: device and intent-extra checks, toasts and resources
 * through the front activity, connection attempts on worker threads and plain HTTP requests to the
 * support server. The resource, toast and network helpers dereference currentActivity, so they
 * throw NullPointerException while no screen has set it. connect binds the ConnectionManager
 * session to the calling activity before the attempt starts, and query reads the server's address
 * and scheme from the `setting` preferences on every call.
 */
package com.raltetix.rs.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.raltetix.common.AgentState;
import com.raltetix.rs.ActivityCallback;
import com.raltetix.rs.activity.qihoo360.R;
import com.raltetix.rs.callback.BaseCallback;
import com.raltetix.rs.config.AppConfig;
import com.raltetix.rs.engine.session.core.ConnectionManager;
import com.raltetix.rs.service.AgentService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public final class AppUtil {
    private static final String TAG = "AppUtil";
    /** The screen in front. */
    public static Activity currentActivity;

    /** Gives the calling thread a Looper, so that the screen's handlers can be made on it. */
    public static void prepare() {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
    }

    public static void onActivityDestroyed(Activity activity) {
        // Identity comparison means a newer screen that became current before the old one's
        // destroy stays current.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    public static Resources getAppResources() {
        return currentActivity.getResources();
    }

    public static String getString(int id) {
        return currentActivity.getString(id);
    }

    public static void showToast(String text) {
        Toast.makeText(currentActivity.getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    /** The device's own number, or null when it can't be read. */
    public static String getPhoneNumber(Context context) {
        try {
            // Without READ_PHONE_STATE the call throws SecurityException, which is logged and
            // turned into null; getLine1Number itself may also give null or an empty string.
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        } catch (SecurityException e) {
            Logger.error(TAG, e.toString());
            return null;
        }
    }

    /** The device has no telephony. */
    public static boolean isPhoneUnavailable(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType()
                == TelephonyManager.PHONE_TYPE_NONE;
    }

    public static boolean isValidPhone(String number) {
        // matches needs the whole string to fit: "+821012345678" passes, "010-1234-5678" fails on
        // its dashes, five digits are too few, and null returns false before matching.
        return number != null && number.matches("\\+?[0-9]{6,15}");
    }

    public static boolean isKoreanRegion(Context context) {
        // Only the locale's country counts: ko-rKR gives "KR" and true, while a locale without a
        // country gives false.
        return "KR".equals(context.getResources().getConfiguration().locale.getCountry());
    }

    public static boolean isLegacyDevice(Context context) {
        return Build.VERSION.SDK_INT < 19;
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = ((ConnectivityManager) currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The user locked the screen, so the unlock entry must stay reachable. */
    public static boolean isLockEnabled() {
        return AgentState.userActionMode;
    }

    /** The screen was started to close the app. */
    public static boolean isClosing(Activity activity) {
        // An absent extra reads as false, so a plain launcher intent is never closing; the other
        // flag checks below behave the same way.
        return activity.getIntent().getBooleanExtra("exit", false);
    }

    public static boolean isUsbMode(Activity activity) {
        return activity.getIntent().getBooleanExtra("usb", false);
    }

    public static boolean isPushIntent(Intent intent) {
        return intent.getBooleanExtra("push", false);
    }

    /** Started with an access code alone. */
    public static boolean isAcIntent(Intent intent) {
        return intent.getStringExtra("conncode") != null;
    }

    public static boolean isAutoConnMode(Activity activity) {
        return activity.getIntent().getBooleanExtra("autoconn", false);
    }

    /** Connects with the device's number as Connect does, once the screen is up. */
    public static void startAutoConnect(final Activity activity, Handler buttons, Handler status) {
        // Posting defers the click to a later turn of the buttons handler's looper, so the connect
        // view is looked up and its own click logic runs after the current message finishes.
        buttons.post(new Runnable() {
            public void run() {
                activity.findViewById(R.id.connect).performClick();
            }
        });
    }

    /** Ends the agent's pending service work before a session starts. */
    public static void stopServices(Context context) {
        context.stopService(new Intent(context, AgentService.class));
    }

    /** Closes the notification panel. */
    public static void hideStatusBar(Activity activity) {
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public static String computeHash(String input) {
        try {
            StringBuilder hex = new StringBuilder();
            // Hex of the MD5 digest of the UTF-8 bytes, always 32 lowercase digits: %02x pads 10
            // to "0a", and a negative byte prints its low eight bits, so -1 becomes "ff".
            for (byte b : MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // Both exceptions mean the platform lacks MD5 or UTF-8, so they become unchecked
            // instead of yielding a result.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs a connection attempt off the main thread; the activity gets the session's reports.
     * The consent request and the outcome reach callback, a failure's message reaches handler.
     */
    public static void connect(Activity activity, final int mode, final String key, final BaseCallback callback,
            final Handler handler) {
        // The callback is set before the thread starts, so reports of this attempt reach the
        // activity; an activity that doesn't implement ActivityCallback throws ClassCastException
        // here.
        final ConnectionManager session = ConnectionManager.getInstance(activity);
        session.setCallback((ActivityCallback) activity);
        new Thread() {
            public void run() {
                session.connect(mode, key, callback, handler);
            }
        }.start();
    }

    /**
     * Sends one request to the support server that the `setting` preferences name (`address` as
     * host:port, `ssl`); params are name, value pairs. Returns the answer's lines.
     */
    public static String[] query(Context context, String command, String... params) throws IOException {
        SharedPreferences pref = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        StringBuilder url = new StringBuilder(pref.getBoolean("ssl", false) ? "https://" : "http://");
        url.append(pref.getString("address", AppConfig.serverAddress)).append('/').append(command);
        // params are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException; names
        // go in as given, values are URL-encoded and a null value becomes empty.
        for (int i = 0; i < params.length; i += 2) {
            String value = params[i + 1] == null ? "" : params[i + 1];
            url.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        try {
            // getInputStream throws for error statuses such as 404, so only successful answers are
            // read.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            List<String> lines = new ArrayList<String>();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
            // An empty body still yields one empty line, so callers can read element 0 without
            // checking the length.
            if (lines.isEmpty()) {
                lines.add("");
            }
            return lines.toArray(new String[0]);
        } finally {
            // Runs on success and on failure alike to release the connection.
            conn.disconnect();
        }
    }
}
