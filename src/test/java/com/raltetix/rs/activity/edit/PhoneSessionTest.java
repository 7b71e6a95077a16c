/*
 * Drives the phone-number connection flow under Robolectric. A test launches AutoConnActivity,
 * registers a number through the operator side, answers the consent dialog and then checks four
 * things: the operator log, the codes collected in RemoteApiService, the notifications the app
 * posts, and the services it starts or stops. askConsent and live build the common start of every
 * session. The private readers replay or inspect what the app left behind. started and stopped
 * consume Robolectric's queues of service intents, so each call only sees intents that no earlier
 * call has taken.
 */
package com.raltetix.rs.activity.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.rsupport.rs.service.RemoteApiService;
import android.widget.EditText;

import com.raltetix.common.AgentState;
import com.raltetix.rs.activity.lock.ScreenLockFunction;
import com.raltetix.rs.activity.lock.ScreenUnlockFunction;
import com.raltetix.rs.activity.qihoo360.R;
import com.raltetix.rs.engine.session.core.ConnectionManager;
import com.raltetix.rs.service.AgentService;
import com.raltetix.rs.service.SupportService;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

public class PhoneSessionTest extends AppTestBase {
    @Test
    public void connectByPhoneAcceptedStartsLiveSession() throws Exception {
        AutoConnActivity a = launch(null);
        AlertDialog d = askConsent(a);
        assertEquals(a.getString(R.string.user_agree_title), shadowOf(d).getTitle());
        assertEquals(a.getString(R.string.user_agree), shadowOf(d).getMessage());
        // Robolectric does not finish loading a SoundPool resource by itself, so the test reports
        // R.raw.sedna as loaded before asserting that it was played.
        shadowOf(a.soundPool).notifyResourceLoaded(R.raw.sedna, true);
        assertTrue(shadowOf(a.soundPool).wasResourcePlayed(R.raw.sedna));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // waitFor polls because the connection runs off the main thread; both the reported code
        // and the move to the back must have happened before the later checks.
        waitFor(() -> RemoteApiService.codes.contains(12) && shadowOf(a).isTaskMovedToBack());
        assertTrue(ConnectionManager.connected);
        // Notification 2 is expected to open UserActionActivity and notification 1 the lock
        // screen.
        assertEquals(UserActionActivity.class.getName(), target(2));
        assertEquals(ScreenLockFunction.class.getName(), target(1));
        // started drains the service queue up to the first SupportService intent and returns null
        // if there is none.
        assertTrue(started(SupportService.class) != null && logged("PHONE 01012345678 ok"));
    }

    @Test
    public void unknownNumberOrRejectLeavesNoSession() throws Exception {
        AutoConnActivity a = launch(null);
        // No number has been registered yet, so this first Connect is expected to be refused with
        // the not-registered toast.
        waitFor(() -> a.connectButton.isEnabled());
        a.connectButton.performClick();
        waitFor(() -> a.connectButton.isEnabled());
        assertEquals(a.getString(R.string.err_notregistered), ShadowToast.getTextOfLatestToast());
        AlertDialog d = askConsent(a);
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Two reports of code 25 are expected, one for each of the two attempts that ended without
        // a session.
        waitFor(() -> a.connectButton.isEnabled() && Collections.frequency(RemoteApiService.codes, 25) == 2);
        assertFalse(ConnectionManager.connected);
        // logged only matches whole line endings, so this finds the "agree <sid> false" line
        // written when the consent is rejected.
        assertTrue(logged("false"));
    }

    @Test
    public void sessionScreenSendsRequestsAndCloses() throws Exception {
        AutoConnActivity a = live();
        relaunch(a);
        assertEquals(ScreenLockFunction.class.getName(), target(1));
        assertEquals(UserActionActivity.class.getName(), target(2));
        // run replays the AgentService start the app requested and returns the activity that
        // service opens; that intent builds the session screen.
        UserActionActivity ua = Robolectric.buildActivity(UserActionActivity.class,
                run(started(AgentService.class))).setup().get();
        ua.findViewById(R.id.phonerequest).performClick();
        // An empty number must give a toast and leave the dialog open for a second try.
        ua.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(ua.getString(R.string.requestcall_non_phonenumber), ShadowToast.getTextOfLatestToast());
        assertTrue(ua.dialog.isShowing());
        ((EditText) shadowOf(ua.dialog).getView()).setText("0212345678");
        ua.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(ua.dialog.isShowing());
        ua.findViewById(R.id.chatting).performClick();
        ((EditText) shadowOf(ua.dialog).getView()).setText("hello");
        ua.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> logged("0212345678") && logged("hello"));
        // Close makes the app start AgentService; replaying it hands the resulting intent back to
        // AutoConnActivity so the close request goes out.
        ua.findViewById(R.id.close).performClick();
        a.onNewIntent(run(started(AgentService.class)));
        // The trailing space restricts the match to a close line that carries a sid.
        waitFor(() -> operator("log").contains("close "));
        assertTrue(a.isFinishing() && ua.isFinishing());
        assertFalse(ConnectionManager.connected);
    }

    @Test
    public void lockUnlockAndDeviceEventsReachServer() throws Exception {
        AutoConnActivity a = live();
        tap(1);
        assertTrue(AgentState.userActionMode);
        // After a relaunch, notification 1 is expected to switch to the unlock screen while
        // user-action mode is on.
        relaunch(a);
        assertEquals(ScreenUnlockFunction.class.getName(), target(1));
        tap(1);
        assertFalse(AgentState.userActionMode);
        assertEquals(ScreenLockFunction.class.getName(), target(1));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
        waitFor(() -> logged("lock") && logged("unlock") && logged("screen_off")
                && logged("battery_42"));
    }

    @Test
    public void supporterEndingSessionStopsSupportService() throws Exception {
        live();
        // (?s) lets .* span lines, and the greedy leading .* picks the last "agree <sid> true"
        // line; for "connect PHONE n ok\nagree abc true" this gives "abc". With no match,
        // replaceAll returns the whole log unchanged.
        String sid = operator("log").replaceAll("(?s).*agree (\\S+) true.*", "$1");
        operator("close?sid=" + sid);
        waitFor(() -> !ConnectionManager.connected && stopped(SupportService.class));
    }

    private AlertDialog askConsent(AutoConnActivity a) throws Exception {
        waitFor(() -> a.connectButton.isEnabled());
        operator("phone?number=01012345678");
        a.connectButton.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Back must not dismiss the consent dialog; the assertion below relies on this.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private AutoConnActivity live() throws Exception {
        AutoConnActivity a = launch(null);
        askConsent(a).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> RemoteApiService.codes.contains(12) && target(1) != null);
        return a;
    }

    /**
     * The log is wrapped in newlines and " end\n" is searched, so end must be the whole tail of a
     * line after a space. For example, "call s 0212345678" matches "0212345678" but not "345678".
     */
    private boolean logged(String end) throws Exception {
        return ("\n" + operator("log") + "\n").contains(" " + end + "\n");
    }

    private ShadowNotificationManager nm() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * Gives the class that notification id would open, or null when that id is not posted.
     */
    private String target(int id) {
        return nm().getNotification(id) == null ? null
                : shadowOf(nm().getNotification(id).contentIntent).getSavedIntent().getComponent().getClassName();
    }

    /**
     * Opens what the notification would open, with its saved intent; an unposted id gives a
     * NullPointerException here.
     */
    private void tap(int id) throws Exception {
        Intent i = shadowOf(nm().getNotification(id).contentIntent).getSavedIntent();
        Robolectric.buildActivity(Class.forName(target(id)).asSubclass(Activity.class), i).setup();
    }

    private void relaunch(AutoConnActivity a) {
        // Clearing every notification first means later target checks see only what the app posts
        // again after the relaunch.
        app.getSystemService(NotificationManager.class).cancelAll();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        a.onNewIntent(shadowOf(Robolectric.buildActivity(IntroActivity.class, main).setup().get()).getNextStartedActivity());
    }

    /**
     * Intents for other services are consumed and lost while searching; the loop body is empty on
     * purpose.
     */
    private Intent started(Class<?> type) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null && !i.getComponent().getClassName().equals(type.getName())) {
        }
        return i;
    }

    private boolean stopped(Class<?> type) {
        // Returns on the first match and leaves any later stopped intents queued.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            if (i.getComponent().getClassName().equals(type.getName())) {
                return true;
            }
        }
        return false;
    }

    private Intent run(Intent service) {
        // Runs onCreate and onStartCommand with flags 0 and start id 1, then returns the first
        // activity the service started, or null.
        AgentService s = Robolectric.buildService(AgentService.class, service).create().startCommand(0, 1).get();
        return shadowOf(s).getNextStartedActivity();
    }
}
