/*
 * Tests manual access-code entry on ManualConnActivity, reached through menu item 1 of the phone
 * screen, plus the option menus and what Back does. Helpers chain the steps: ready launches and
 * waits for Connect, manual opens the code screen, and enter or press type a code. answer waits
 * for the consent dialog, checks its title and sound and that Back doesn't close it, then taps the
 * given button. Valid codes come from the server's operator/code, and a live session is read from
 * ConnectionManager.connected.
 */
package com.raltetix.rs.activity.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.raltetix.rs.activity.qihoo360.R;
import com.raltetix.rs.config.AppConfig;
import com.raltetix.rs.engine.session.core.ConnectionManager;
import com.raltetix.rs.service.SupportService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ManualConnectTest extends AppTestBase {
    /**
     * Indexed by digit, so KEYS[0] is num00 and KEYS[7] is num7; press depends on this order.
     */
    private static final int[] KEYS = {R.id.num00, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5,
            R.id.num6, R.id.num7, R.id.num8, R.id.num9};

    @After
    public void restoreKeypad() {
        // useKeypad is static, so the keypad test's setting is undone for the tests that run after
        // it.
        AppConfig.useKeypad = false;
    }

    @Test
    public void keyboardEntryChecksLengthRetriesAndAsksConsent() throws Exception {
        // With an empty SIM number, the phone screen opens the code screen by itself, which opened
        // waits for.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("");
        AutoConnActivity a = launch(null);
        opened(a, ManualConnActivity.class);
        ManualConnActivity m = manual(a);
        // Five digits are refused at once with the length toast, without waiting on the looper.
        enter(m, "12345");
        assertEquals(m.getString(R.string.manual_codelength), ShadowToast.getTextOfLatestToast());
        // A well-formed code unknown to the server gives the not-registered toast and reenables
        // the button and the field.
        enter(m, "111111");
        waitFor(() -> m.getString(R.string.err_notregistered).equals(ShadowToast.getTextOfLatestToast())
                && m.findViewById(R.id.connect).isEnabled() && m.findViewById(R.id.accesscode).isEnabled());
        enter(m, operator("code"));
        answer(m, DialogInterface.BUTTON_NEGATIVE);
        // Declining logs an agree answer ending in false and leaves no session.
        waitFor(() -> operator("log").endsWith(" false") && m.findViewById(R.id.connect).isEnabled());
        assertFalse(ConnectionManager.connected);
        enter(m, operator("code"));
        answer(m, DialogInterface.BUTTON_POSITIVE);
        // Once connected, the task moves back, notification 2 opens UserActionActivity and
        // SupportService is started.
        waitFor(() -> ConnectionManager.connected && shadowOf(m).isTaskMovedToBack());
        assertEquals(UserActionActivity.class.getName(), shadowOf(shadowOf((NotificationManager) app
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2).contentIntent)
                .getSavedIntent().getComponent().getClassName());
        assertEquals(SupportService.class.getName(), shadowOf(m).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void numberPadFormatsCodeAndLocksKeysWhileConnecting() throws Exception {
        AppConfig.useKeypad = true;
        ManualConnActivity m = manual(ready());
        EditText field = m.findViewById(R.id.accesscode);
        press(m, "123456");
        // Six digits show as 3, a space and 3, with the cursor at the end, index 7.
        assertEquals("123 456", field.getText().toString());
        assertEquals(7, field.getSelectionStart());
        // Each backspace removes one digit, and the separating space goes together with the fourth
        // digit: "123 4" becomes "123".
        for (String left : new String[] {"123 45", "123 4", "123", "12", "1", ""}) {
            m.findViewById(R.id.backspacekey).performClick();
            assertEquals(left, field.getText().toString());
        }
        press(m, operator("code"));
        m.findViewById(R.id.okkey).performClick();
        // answer with 0 leaves the dialog open, so the keys and the field can be checked as locked
        // while consent is pending.
        AlertDialog dialog = answer(m, 0);
        assertFalse(m.findViewById(R.id.num5).isEnabled() || m.findViewById(R.id.okkey).isEnabled() || field.isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ConnectionManager.connected && m.findViewById(R.id.num5).isEnabled() && field.isEnabled());
    }

    @Test
    public void menusEditServerShowAboutAndHideSettingsInHelpMode() throws Exception {
        AutoConnActivity a = ready();
        String address = AppConfig.serverAddress;
        // A wrong address and ssl true are stored first, so saving must write the real address
        // back; clicking ssl turns it off.
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("address", "127.0.0.1:1").putBoolean("ssl", true).commit();
        // Item numbers differ per screen: on the phone screen 2 is settings and 3 is about, while
        // on the code screen 1 is settings and 2 is about.
        assertTrue(menu(a).findItem(2).isVisible());
        shadowOf(a).clickMenuItem(2);
        Activity setting = follow(a, SettingActivity.class).get();
        ((EditText) setting.findViewById(R.id.address)).setText(address);
        setting.findViewById(R.id.ssl).performClick();
        setting.findViewById(R.id.save).performClick();
        assertTrue(setting.isFinishing());
        shadowOf(a).clickMenuItem(3);
        assertEquals("Remote Support 1.0", about(a));
        ManualConnActivity m = manual(a);
        assertTrue(menu(m).findItem(1).isVisible());
        shadowOf(m).clickMenuItem(2);
        assertEquals("Remote Support 1.0", about(m));
        shadowOf(m).clickMenuItem(1);
        assertEquals(address, ((EditText) follow(m, SettingActivity.class).get().findViewById(R.id.address)).getText().toString());
        enter(m, operator("code"));
        // The dialog stays open; the help launch that follows starts a new phone screen.
        answer(m, 0);
        AutoConnActivity h = launch(new Intent().putExtra("counterkey", "DEMO").putExtra("serveraddr", address));
        // In help mode, settings are hidden on both screens, while about and manual entry stay
        // reachable.
        assertFalse(menu(h).findItem(2).isVisible());
        assertTrue(menu(h).findItem(3).isVisible());
        shadowOf(h).clickMenuItem(1);
        ManualConnActivity hm = follow(h, ManualConnActivity.class).get();
        assertFalse(menu(hm).findItem(1).isVisible());
        assertTrue(menu(hm).findItem(2).isVisible());
    }

    @Test
    public void backLeavesOnlyWithoutSessionOrAttempt() throws Exception {
        AutoConnActivity a = ready();
        ManualConnActivity m = manual(a);
        // Without an attempt or a session, Back finishes the code screen and sends an intent back
        // to the phone screen.
        m.onBackPressed();
        assertTrue(m.isFinishing() && !shadowOf(m).isTaskMovedToBack());
        // That intent is delivered as Android would on return; the phone screen must start nothing
        // and be ready again.
        a.onNewIntent(shadowOf(m).getNextStartedActivity());
        shadowOf(a.getMainLooper()).idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.connectButton.isEnabled() && a.phoneNumberView.getText().toString().equals("010-1234-5678"));
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // Clears the finishing flag so that the same phone screen can be reused.
        shadowOf(a).resetIsFinishing();
        ManualConnActivity m2 = manual(a);
        enter(m2, operator("code"));
        // While an attempt waits for consent, and later during a session, Back only moves the task
        // back.
        m2.onBackPressed();
        assertTrue(shadowOf(m2).isTaskMovedToBack() && !m2.isFinishing());
        answer(m2, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ConnectionManager.connected);
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack() && !a.isFinishing());
        ManualConnActivity m3 = manual(a);
        m3.onBackPressed();
        assertTrue(shadowOf(m3).isTaskMovedToBack() && !m3.isFinishing());
    }

    private AutoConnActivity ready() throws Exception {
        AutoConnActivity a = launch(null);
        waitFor(() -> a.connectButton.isEnabled());
        return a;
    }

    private static <T extends Activity> T opened(Activity from, Class<T> type) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return follow(from, type).get();
    }

    private static ManualConnActivity manual(AutoConnActivity a) throws Exception {
        shadowOf(a).clickMenuItem(1);
        return opened(a, ManualConnActivity.class);
    }

    private static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static String about(Activity from) {
        Activity about = follow(from, AboutActivity.class).get();
        return ((TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    private static void enter(ManualConnActivity m, String code) {
        ((EditText) m.findViewById(R.id.accesscode)).setText(code);
        m.findViewById(R.id.connect).performClick();
    }

    private static void press(ManualConnActivity m, String digits) {
        for (char c : digits.toCharArray()) {
            m.findViewById(KEYS[c - '0']).performClick();
        }
    }

    private static AlertDialog answer(ManualConnActivity m, int button) throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(m.getString(R.string.user_agree_title), shadowOf(dialog).getTitle().toString());
        // Reports the sound as loaded; the screen must then have played it.
        shadowOf(m.soundPool).notifyResourceLoaded(R.raw.sedna, true);
        assertTrue(shadowOf(m.soundPool).wasResourcePlayed(R.raw.sedna));
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        if (button != 0) {
            dialog.getButton(button).performClick();
            // After an answer, the screen must release its sound pool, leaving the field null.
            waitFor(() -> m.soundPool == null);
        }
        return dialog;
    }
}
