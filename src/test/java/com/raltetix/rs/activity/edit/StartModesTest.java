/*
 * Checks each way AutoConnActivity can be started: plain, update, code, USB, push, auto-connect,
 * manual, reboot, exit and SMS. It also checks how a running screen takes new intents and how an
 * already running SupportService stops every start. Every launch goes through start, which calls
 * resetAgent first. live accepts the consent dialog, waits for ConnectionManager.connected and
 * looks for the expected connect line in the operator log, then resets again. serve and
 * unreachable repoint the app at a fresh server or at a closed port, and that choice holds for all
 * later starts until changed.
 */
package com.raltetix.rs.activity.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;

import com.raltetix.rs.activity.qihoo360.R;
import com.raltetix.rs.engine.session.core.ConnectionManager;
import com.raltetix.rs.service.SupportService;
import com.raltetix.rs.util.AppUtil;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.Properties;

import stubs.server.SupportServer;

public class StartModesTest extends AppTestBase {
    @Test
    public void normalStartAsksForUpdate() throws Exception {
        // The server now reports 2 as the latest version, so the start is expected to offer an
        // update in dialog 0.
        serve(2);
        AutoConnActivity a = start(x()).get();
        dialog(a, 0).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> a.connectButton.isEnabled());
        AutoConnActivity b = start(x()).get();
        // Accepting the update opens the store page for this package instead of connecting.
        dialog(b, 0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        // With nothing listening on the stored port, the start is expected to end with the no-host
        // toast.
        unreachable();
        AutoConnActivity c = start(x()).get();
        waitFor(() -> c.connectButton.isEnabled());
        assertEquals(c.getString(R.string.err_nohost), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateStartShowsUpdateResult() throws Exception {
        Intent update = x("update", "true", "phonenumber", "01098765432");
        AutoConnActivity a = start(update).get();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.phonelayout).getVisibility());
        // In update mode, accepting dialog 2 keeps the screen open without auto-connecting. The
        // number passed in the extras must not be saved.
        dialog(a, 2).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(a.isFinishing() || a.autoConnecting);
        assertNotEquals("01098765432", app.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("phonenumber", ""));
        prepareDevice(app, null);
        assertTrue(a.verifyCode(a, hash("01098765432")));
        serve(2);
        AutoConnActivity b = start(update).get();
        // Against latest version 2 the start shows dialog 1. The server is switched to latest 1
        // before the button is pressed, and dialog 2 (the up-to-date result seen above) is
        // expected next.
        AlertDialog need = dialog(b, 1);
        serve(1);
        need.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog(b, 2);
        unreachable();
        AutoConnActivity c = start(update).get();
        // An unreachable server gives dialog 3, and accepting it finishes the activity.
        dialog(c, 3).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(c.isFinishing());
        // With no active network, the update start is expected to show dialog 7.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        dialog(start(update).get(), 7);
    }

    @Test
    public void startModesConnect() throws Exception {
        String code = operator("code");
        // The server removes a code on its first successful connect, so every later code start
        // asks for a new one.
        start(x("conncode", code));
        live("connect AUTO " + code + " ok");
        unreachable();
        code = operator("code");
        // The stored address now points at a closed port. The USB start can only connect through
        // the serveraddr extra, and the same holds for the push start below.
        start(x("usb", "true", "conncode", code, "serveraddr", here()));
        live("connect AUTO " + code + " ok");
        unreachable();
        operator("phone?number=01055556666");
        start(x("push", "true", "phonenumber", "01055556666", "serveraddr", here()));
        live("connect PHONE 01055556666 ok");
        String sim = AppUtil.getPhoneNumber(app);
        operator("phone?number=" + sim);
        // Auto-connect uses the SIM number from AppUtil, so that number is registered first.
        start(x("autoconn", "true"));
        live("connect PHONE " + sim + " ok");
        AutoConnActivity m = start(x("manual", "true")).get();
        waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
        ManualConnActivity entry = follow(m, ManualConnActivity.class).get();
        entry.onBackPressed();
        // Back on the manual entry screen returns an intent to AutoConnActivity, which must then
        // show the number formatted with dashes and hide the progress circle.
        m.onNewIntent(shadowOf(entry).getNextStartedActivity());
        waitFor(() -> m.connectButton.isEnabled());
        assertEquals("010-1234-5678", m.phoneNumberView.getText().toString());
        assertEquals(View.INVISIBLE, m.progressCircle.getVisibility());
    }

    @Test
    public void runningScreenTakesNewIntents() throws Exception {
        ActivityController<AutoConnActivity> c = start(x("update", "true", "phonenumber", "01012345678"));
        AlertDialog ready = dialog(c.get(), 2);
        String code = operator("code");
        c.newIntent(x("conncode", code));
        // idle only runs the main looper. The sleep gives background work time to reach the
        // server, so the absence of a connect line below is meaningful.
        Thread.sleep(500);
        idle();
        assertFalse(operator("log").contains("connect"));
        ready.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        c.newIntent(x("manual", "true"));
        waitFor(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
        follow(c.get(), ManualConnActivity.class);
        unreachable();
        c.newIntent(x("usb", "true", "conncode", code, "serveraddr", here()));
        live("connect AUTO " + code + " ok");
        operator("phone?number=01055556666");
        c.newIntent(x("push", "true", "phonenumber", "01055556666", "serveraddr", here()));
        live("connect PHONE 01055556666 ok");
        String sim = AppUtil.getPhoneNumber(app);
        operator("phone?number=" + sim);
        // REBOOT is expected to connect by the SIM number, the same as autoconn.
        c.newIntent(x("REBOOT", "true"));
        live("connect PHONE " + sim + " ok");
        c.newIntent(x("exit", "true"));
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void smsCodeStartsConnectionOnce() throws Exception {
        ActivityController<AutoConnActivity> c = start(x());
        waitFor(() -> c.get().connectButton.isEnabled());
        String code = operator("code");
        // The message is the prefix, the 6-digit code and the 10-character hash of the SIM number.
        String body = "[remotecall] " + code + hash(AppUtil.getPhoneNumber(app));
        sms(body);
        Activity intro = follow(c.get(), IntroActivity.class).get();
        Intent next = shadowOf(intro).getNextStartedActivity();
        // The same message a second time must not start anything more.
        sms(body);
        assertNull(shadowOf(intro).getNextStartedActivity());
        c.newIntent(next);
        live("connect AUTO " + code + " ok");
        // A wrong 10-character hash must be ignored.
        sms("[remotecall] " + code + "0123456789");
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void runningSessionClosesScreen() throws Exception {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, SupportService.class);
        // Reporting SupportService as running puts every start mode below into the not-ready path.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        String code = operator("code");
        operator("phone?number=01055556666");
        operator("phone?number=" + AppUtil.getPhoneNumber(app));
        for (Intent extras : new Intent[] {x(), x("conncode", code), x("usb", "true", "conncode", code, "serveraddr", here()),
                x("push", "true", "phonenumber", "01055556666", "serveraddr", here()), x("autoconn", "true")}) {
            ShadowToast.reset();
            AutoConnActivity a = start(extras).get();
            waitFor(() -> a.getString(R.string.auto_notready).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(a.isFinishing());
            // Finishing happens only after main-looper time moves on; advancing the clock by 3
            // seconds must be enough to run it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue(a.isFinishing());
        }
        // The sleep lets any background connect attempt reach the server before the log is
        // checked.
        Thread.sleep(500);
        assertFalse(operator("log").contains("connect"));
    }

    /**
     * Takes name/value pairs. Only "true" becomes a boolean, and "false" stays a string, unlike
     * StartApp. An odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Intent x(String... extras) {
        Intent intent = new Intent();
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1].equals("true")) {
                intent.putExtra(extras[i], true);
            } else {
                intent.putExtra(extras[i], extras[i + 1]);
            }
        }
        return intent;
    }

    private ActivityController<AutoConnActivity> start(Intent extras) {
        resetAgent();
        return launchController(extras);
    }

    private String here() {
        return "127.0.0.1:" + server.port();
    }

    private static void idle() {
        // Runs only main-looper tasks that are due now; delayed tasks and other threads need
        // idleFor, waitFor or a sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void serve(int latest) {
        // The new server binds a free port and starts with empty codes, numbers, sessions and log.
        // Anything registered before is gone, and only latest.version differs from the loaded
        // properties.
        server.stop();
        Properties settings = new Properties();
        settings.setProperty("latest.version", String.valueOf(latest));
        server = SupportServer.start(0, settings);
        pointAt(app, server.port());
    }

    private void unreachable() throws Exception {
        // Binding port 0 and closing the socket yields a port with nothing listening, so
        // connections to it are refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        pointAt(app, closed.getLocalPort());
    }

    private String hash(String number) {
        // For "01098765432" the last six digits "765432" are appended before hashing, and
        // characters 11 to 20 are kept, giving 10 characters. A number shorter than 6 characters
        // throws here.
        return AppUtil.computeHash("remotecall service" + app.getPackageName() + number.substring(number.length() - 6)).substring(11, 21);
    }

    private static AlertDialog dialog(AutoConnActivity a, int id) throws Exception {
        // getDialogById only finds dialogs the activity created by id, and the dialog must also be
        // showing before it is returned.
        waitFor(() -> shadowOf(a).getDialogById(id) != null && shadowOf(a).getDialogById(id).isShowing());
        return (AlertDialog) shadowOf(a).getDialogById(id);
    }

    private void live(String logged) throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ConnectionManager.connected);
        assertTrue(operator("log").contains(logged));
        resetAgent();
    }

    private void sms(final String body) {
        // The fake cursor yields exactly one row, because moveToNext is true only on its first
        // call. The type column reads 1, which is Telephony.Sms.MESSAGE_TYPE_INBOX, and every
        // string column reads the body.
        shadowOf(app.getContentResolver()).setCursor(Telephony.Sms.CONTENT_URI, new BaseCursor() {
            int row = -1;
            public boolean moveToNext() { return ++row == 0; }
            public int getColumnIndex(String column) { return column.equals("type") ? 0 : 1; }
            public int getInt(int column) { return 1; }
            public String getString(int column) { return body; }
            public void close() { }
        });
        // notifyChange wakes the app's SMS observer, and idle runs its main-looper work.
        app.getContentResolver().notifyChange(Telephony.Sms.CONTENT_URI, null);
        idle();
    }
}
