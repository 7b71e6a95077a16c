/*
 * One manager serves the whole process: the first getInstance call with a context creates it, and
 * cleanup drops it. connect asks the server and keeps the sid from an agree answer. agree then
 * sets the static connected flag on "100" and starts a timer that polls the server through
 * checkSession. stop ends the session from the poll, the user or cleanup, and posts closePage when
 * the session had been live. Server calls run on the calling thread, except in send, which starts
 * its own thread; screen callbacks are always posted to the main looper.
 */
package com.raltetix.rs.engine.session.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.raltetix.rs.ActivityCallback;
import com.raltetix.rs.callback.BaseCallback;
import com.raltetix.rs.error.ErrorCodes;
import com.raltetix.rs.message.MessageCallback;
import com.raltetix.rs.net.mode.ConnectMode;
import com.raltetix.rs.util.AppUtil;
import com.raltetix.rs.util.Logger;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The session with the support server: a connection attempt, the user's consent and the live
 * session, which the timer watches until the supporter ends it.
 */
public final class ConnectionManager {
    private static final String TAG = "ConnectionManager";
    /**
     * Read and set only under the class lock, in getInstance and cleanup.
     */
    private static ConnectionManager instance;
    /**
     * The application context, stored statically so that start can build the manager later without
     * a screen.
     */
    private static Context appContext;

    /** A session is live. */
    public static boolean connected;
    /** How often the engine was started in this process. */
    public static int restartCount;

    /** Asks the server every few seconds whether the session still runs. */
    public Timer timer = new Timer();
    /** The screen that the session reports to. */
    public ActivityCallback callback;
    /**
     * Context used for every server query.
     */
    private final Context context;
    /**
     * Bound to the main looper, so callbacks posted from the timer or worker threads reach the
     * screen on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Session id from the server's agree answer; null means no session is pending or live, and
     * stop uses that to skip the close request.
     */
    private String sid;

    private ConnectionManager(Context context) {
        this.context = context;
    }

    /** The existing manager; with a context, a new one when there is none. */
    public static synchronized ConnectionManager getInstance(Context context) {
        // A null context only looks up; the first call with a context also stores its application
        // context and builds the manager, and later contexts are ignored.
        if (instance == null && context != null) {
            init(context);
            instance = new ConnectionManager(appContext);
        }
        return instance;
    }

    /** Ends the manager and its session, so that getInstance makes a new one. */
    public static synchronized void cleanup() {
        if (instance != null) {
            // stop runs before release, so the close request still goes out and closePage is
            // posted before the callback is dropped.
            instance.stop();
            instance.release();
            instance = null;
        }
    }

    public static void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /** Starts the engine: counts the start and makes the manager once a context is known. */
    public static void start() {
        // Counts every call, even when a manager already exists; without an earlier init the
        // context is null and no manager is made.
        restartCount++;
        getInstance(appContext);
    }

    public void setCallback(ActivityCallback callback) {
        this.callback = callback;
    }

    /** Drops the screen and stops watching the session. */
    public void release() {
        // After release no screen gets reports: agree and stop check the callback they capture
        // before posting.
        timer.cancel();
        callback = null;
    }

    public boolean isScreenLockAvailable() {
        return connected;
    }

    /** Delivers message `what` to the callback on the main thread. */
    public void register(final MessageCallback callback, final int what) {
        // The Message comes from the pool with mainHandler as its target, but it is passed to the
        // callback directly and never sent.
        mainHandler.post(new Runnable() {
            public void run() {
                callback.onMessage(Message.obtain(mainHandler, what));
            }
        });
    }

    /**
     * Asks the server for a session (on the calling thread). When the server asks for the user's
     * consent, the callback's onRequest runs; a failure posts its message to handler.
     */
    public void connect(int mode, String key, BaseCallback callback, Handler handler) {
        // Kept when the query throws IOException; it maps to the no-host message.
        int code = 20002;
        try {
            // Only the first answer field is read; mode indexes NAMES, so it must be MODE_PHONE,
            // MODE_AUTO or MODE_CODE (0 to 2).
            String answer = AppUtil.query(context, "connect", "mode", ConnectMode.NAMES[mode], "key", key)[0];
            // An answer such as "agree abc" keeps sid "abc", the text after the six-character
            // prefix, and hands control to the consent step; neither onResult nor the handler is
            // called on this path.
            if (answer.startsWith("agree ")) {
                sid = answer.substring(6);
                callback.onRequest();
                return;
            }
            // Any other answer is taken as an error code; text that is not a number becomes 0,
            // which gives the generic connect-failure message.
            code = Integer.parseInt(answer);
        } catch (IOException e) {
            Logger.error(TAG, e.toString());
        } catch (NumberFormatException e) {
            code = 0;
        }
        // Failure path: the handler gets a message with what 0 and the localized text in obj, and
        // then onResult(false) runs on this same thread.
        Message msg = Message.obtain();
        msg.obj = ErrorCodes.getMessage(code);
        handler.sendMessage(msg);
        callback.onResult(false);
    }

    /** Sends the user's answer; true when the session is live. */
    public boolean agree(boolean accept) {
        try {
            String answer = AppUtil.query(context, "agree", "sid", sid, "accept", String.valueOf(accept))[0];
            // Only an accepted answer of "100" makes the session live; a refusal always takes the
            // failure path, whatever the server answers, and sid is cleared.
            if (accept && answer.equals("100")) {
                connected = true;
                // A cancelled Timer can't be scheduled again, so it is replaced; the poll first
                // runs after 3000 ms and then every 3000 ms.
                timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        checkSession();
                    }
                }, 3000, 3000);
                // The callback is read now, so a screen set later doesn't get this onConnected.
                final ActivityCallback screen = callback;
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (screen != null) {
                            screen.onConnected();
                        }
                    }
                });
                return true;
            }
        } catch (IOException e) {
            Logger.error(TAG, e.toString());
        }
        // With sid cleared, a later stop skips the close request, since no session was made.
        sid = null;
        return false;
    }

    private void checkSession() {
        try {
            // Runs on the timer thread; any answer other than "100" ends the session, while an
            // IOException leaves it running and the next tick tries again.
            if (!AppUtil.query(context, "session", "sid", sid)[0].equals("100")) {
                Logger.debug(TAG, "the supporter ended the session");
                stop();
            }
        } catch (IOException e) {
            Logger.error(TAG, e.toString());
        }
    }

    /** Ends the session on the server; a live one also closes the screen's session page. */
    public synchronized void stop() {
        timer.cancel();
        final ActivityCallback screen = callback;
        // sid is taken and cleared under the instance lock, so only the first of concurrent
        // callers (timer poll, AgentService, cleanup) sends close; later ones see null and return.
        String ended = sid;
        sid = null;
        if (ended == null) {
            return;
        }
        // closePage goes only to a screen whose session had gone live; stopping a session that
        // still waited for consent sends close but posts nothing.
        boolean live = connected;
        connected = false;
        try {
            AppUtil.query(context, "close", "sid", ended);
        } catch (IOException e) {
            Logger.error(TAG, e.toString());
        }
        if (live && screen != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    screen.closePage();
                }
            });
        }
    }

    /** Sends one request of the live session, such as ("event", "name", "screen_on"), on a thread of its own. */
    public void send(final String command, final String name, final String value) {
        // The sid is taken now, so a request made just before stop still carries the ended
        // session's id; failures are only logged, and the caller never learns of them.
        final String session = sid;
        new Thread() {
            public void run() {
                try {
                    AppUtil.query(context, command, "sid", session, name, value);
                } catch (IOException e) {
                    Logger.error(TAG, e.toString());
                }
            }
        }.start();
    }
}
