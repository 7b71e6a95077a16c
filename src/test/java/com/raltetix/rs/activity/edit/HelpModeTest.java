/*
 * Tests the help mode that a `counterkey` launch opens in AutoConnActivity, one company key of the
 * server at a time. The tests expect DEMO to ask for four fields, QUICK for none and CLOSED to be
 * unavailable, and SHORT is configured to run out of time. Each test fills in or clicks the help
 * views, waits on screen texts and the server's log, and stops or restarts the server on the same
 * port to make it unreachable or change a company's state. Polling is driven by advancing the main
 * looper's clock with poll.
 */
package com.raltetix.rs.activity.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.raltetix.rs.activity.qihoo360.R;
import com.raltetix.rs.engine.session.core.ConnectionManager;
import com.raltetix.rs.error.ErrorCodes;
import com.raltetix.rs.net.mode.ConnectMode;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Properties;

import stubs.server.SupportServer;

public class HelpModeTest extends AppTestBase {
    @Override
    protected Properties serverSettings() {
        // SHORT gets state 100 and timeout 0, which the timeout test needs so that polling alone
        // reaches the timeover text.
        Properties p = new Properties();
        p.setProperty("company.SHORT", "100");
        p.setProperty("company.SHORT.timeout", "0");
        return p;
    }

    private AutoConnActivity help(String key) {
        return helpController(key).get();
    }

    private ActivityController<AutoConnActivity> helpController(String key) {
        return launchController(new Intent().putExtra("counterkey", key)
                .putExtra("serveraddr", "127.0.0.1:" + server.port()).putExtra("ssl", false));
    }

    private static String text(AutoConnActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(AutoConnActivity a, int id) {
        a.findViewById(id).performClick();
    }

    private void restartServer(String key, String state) {
        // Reusing the port keeps the address the app holds valid; the new server gets only the
        // state given for this key.
        int port = server.port();
        server.stop();
        Properties p = new Properties();
        p.setProperty("company." + key, state);
        server = SupportServer.start(port, p);
    }

    private static void poll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    // Typed, hinted fields; request; 3 s polling; accept -> code connect -> consent -> live.
    @Test
    public void fieldsAreTypedRequestedPolledAndAcceptedIntoSession() throws Exception {
        final AutoConnActivity a = help("DEMO");
        final ViewGroup box = a.findViewById(R.id.help_inputinfo);
        // Four rows mean the field list arrived and was drawn; typing any earlier would find no
        // rows.
        waitFor(() -> box.getChildCount() == 4 && a.findViewById(R.id.help_connect).isEnabled());
        assertEquals(a.getString(R.string.help_mode_desc), text(a, R.id.help_desc));
        int[] types = {InputType.TYPE_CLASS_NUMBER,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT};
        String[] hints = {"Your phone number", "Your e-mail", "Your name", "What is wrong"};
        String[] values = {"01012345678", "a@b.c", "Kim", "slow"};
        for (int i = 0; i < 4; i++) {
            EditText field = (EditText) ((ViewGroup) box.getChildAt(i)).getChildAt(0);
            // The multi-line flag is masked off so that only class and variation are compared;
            // maxLines above 1 then marks the fourth field alone as multi-line.
            assertEquals(types[i], field.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            assertEquals(i == 3, field.getMaxLines() > 1);
            assertEquals(hints[i], field.getHint().toString());
            field.setText(values[i]);
        }
        click(a, R.id.help_connect);
        // The values appear in field order, and the description switches to the wait text.
        waitFor(() -> operator("log").contains("request DEMO [01012345678, a@b.c, Kim, slow]")
                && text(a, R.id.help_desc).equals(a.getString(R.string.help_mode_requestWait)));
        // The code is the second line of the accept answer.
        String code = operator("accept").split("\n")[1];
        // Accepting on the server doesn't reach the app by itself; the app connects with the code
        // only after it polls.
        assertFalse(operator("log").contains("connect CODE"));
        poll();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(operator("log").contains("connect CODE " + code + " ok"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ConnectionManager.connected);
        // (?s) lets .* cross the log's line breaks, and \S+ accepts whatever token precedes the
        // answer.
        assertTrue(operator("log").matches("(?s).*agree \\S+ true.*"));
    }

    // No fields: the request goes out without input.
    @Test
    public void companyWithoutFieldsRequestsAtOnce() throws Exception {
        final AutoConnActivity a = help("QUICK");
        // Nothing is typed: with no fields, the request goes out with empty values straight from
        // launch.
        waitFor(() -> operator("log").contains("request QUICK []"));
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.help_inputinfo)).getChildCount());
    }

    // 410, unreachable (-1) and 409 texts; the request button checks again.
    @Test
    public void unavailableCompanyShowsItsTextAndRequestButtonChecksAgain() throws Exception {
        final AutoConnActivity a = help("CLOSED");
        String again = a.getString(R.string.help_mode_accesinfo_request_bt);
        waitFor(() -> text(a, R.id.help_desc).equals(a.getString(R.string.help_mode_emtyimpassible))
                && a.findViewById(R.id.help_connect).isEnabled());
        assertEquals(again, text(a, R.id.help_connect));
        // With the server down the check is unreachable, the -1 case, which shows the
        // accessinfo_fail text.
        server.stop();
        click(a, R.id.help_connect);
        waitFor(() -> text(a, R.id.help_desc).equals(a.getString(R.string.help_mode_accessinfo_fail))
                && a.findViewById(R.id.help_connect).isEnabled());
        // Back on the same port with 409, the screen shows the no-company text, and the button
        // keeps its check-again label.
        restartServer("CLOSED", "409");
        click(a, R.id.help_connect);
        waitFor(() -> text(a, R.id.help_desc).equals(a.getString(R.string.help_mode_emtycompany)));
        assertEquals(again, text(a, R.id.help_connect));
    }

    // No code in time: timeover text and toast; Connect resumes polling.
    @Test
    public void timeoutShowsTimeoverAndConnectResumesPolling() throws Exception {
        final AutoConnActivity a = help("SHORT");
        String over = a.getString(R.string.help_mode_requestTimeover);
        // Calling poll inside the condition advances the clock on every check, so polling runs
        // until the time is over.
        waitFor(() -> {
            poll();
            return text(a, R.id.help_desc).equals(over) && a.findViewById(R.id.help_connect).isEnabled();
        });
        assertTrue(operator("log").contains("request SHORT []"));
        assertEquals(over, ShadowToast.getTextOfLatestToast());
        // Accepting now and tapping Connect resumes polling, which finds the code and connects.
        operator("accept");
        click(a, R.id.help_connect);
        waitFor(() -> operator("log").contains("connect CODE"));
    }

    // Failed request -> 20002 toast, controls enabled; End cancels the request, stops polling and closes.
    @Test
    public void endCancelsRequestAndFailedRequestReenablesControls() throws Exception {
        ActivityController<AutoConnActivity> c = helpController("DEMO");
        final AutoConnActivity a = c.get();
        final ViewGroup box = a.findViewById(R.id.help_inputinfo);
        waitFor(() -> a.findViewById(R.id.help_connect).isEnabled() && box.getChildCount() == 4);
        // Stopping the server makes the request fail with 20002, after which fields and buttons
        // must come back enabled.
        server.stop();
        click(a, R.id.help_connect);
        String failed = ErrorCodes.getMessage(20002);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()) && a.findViewById(R.id.help_connect).isEnabled());
        assertTrue(((ViewGroup) box.getChildAt(0)).getChildAt(0).isEnabled());
        restartServer("DEMO", "100");
        click(a, R.id.help_connect);
        waitFor(() -> text(a, R.id.help_desc).equals(a.getString(R.string.help_mode_requestWait)));
        // The pending request's guid is read before End so that the cancel line can be matched.
        String guid = ConnectMode.getInstance().guid;
        click(a, R.id.help_end);
        waitFor(() -> a.isFinishing());
        assertTrue(operator("log").contains("cancel " + guid));
        c.pause().stop().destroy();
        // Advancing past one polling period after destroy lets anything still scheduled run inside
        // this test.
        poll();
    }
}
