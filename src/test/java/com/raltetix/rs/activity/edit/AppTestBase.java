/*
 * Runs the real app under Robolectric against a local SupportServer, with the ko-rKR qualifier
 * giving every test a Korean locale for South Korea. Before each test the server starts on port 0
 * and the port it reports is used, the app is pointed at it, the SIM gets a number and the agent's
 * static state is reset. After each test the session is cleaned up and the server stopped.
 * Subclasses open screens with launch or follow, step the main looper with waitFor until UI or
 * server state matches, and read the server's console through operator.
 */
package com.raltetix.rs.activity.edit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.rsupport.rs.service.RemoteApiService;
import android.telephony.TelephonyManager;

import com.raltetix.common.AgentState;
import com.raltetix.rs.config.AppConfig;
import com.raltetix.rs.engine.session.core.ConnectionManager;
import com.raltetix.rs.receiver.SystemEventReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.Callable;

import stubs.server.SupportServer;

/** Runs the app as a device would, against the stand-in support server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public abstract class AppTestBase {
    protected SupportServer server;
    protected Application app;

    /** Server settings that a test changes. */
    protected Properties serverSettings() {
        // Empty by default; subclasses override it to set company states.
        return new Properties();
    }

    @Before
    public void startDevice() {
        // The server comes first because pointAt needs its port; resetAgent comes last so that
        // statics from earlier tests don't leak in.
        server = SupportServer.start(0, serverSettings());
        app = RuntimeEnvironment.getApplication();
        pointAt(app, server.port());
        prepareDevice(app, "821012345678");
        resetAgent();
    }

    @After
    public void stopDevice() {
        ConnectionManager.cleanup();
        server.stop();
    }

    /** Points the app at the stand-in server, as the `serveraddr` extras or SettingActivity do. */
    static void pointAt(Context context, int port) {
        // query falls back to AppConfig.serverAddress but prefers the `address` preference, so
        // both get the same value, with ssl false for plain http.
        AppConfig.serverAddress = "127.0.0.1:" + port;
        context.getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
                .putString("address", AppConfig.serverAddress).putBoolean("ssl", false).commit();
    }

    /** Grants the manifest's permissions as an installer does and gives the SIM its number. */
    static void prepareDevice(Application app, String number) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
    }

    /** The process starts anew: static state of earlier tests goes. */
    static void resetAgent() {
        // These statics outlive a test in the shared JVM, so each is set back to its launch value.
        ConnectionManager.cleanup();
        ConnectionManager.connected = false;
        ConnectionManager.restartCount = 0;
        AgentState.helpMode = false;
        AgentState.userActionMode = false;
        AgentState.exitCommand = false;
        AgentState.returnToAutoConn = false;
        AgentState.closePage = false;
        SystemEventReceiver.handledCode = "";
        SystemEventReceiver.receivedCode = "";
        RemoteApiService.codes.clear();
    }

    /** Starts the app from the launcher with these extras; returns the connection screen it opens. */
    AutoConnActivity launch(Intent extras) {
        return launchController(extras).get();
    }

    ActivityController<AutoConnActivity> launchController(Intent extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Only the extras are copied; action and category stay, so IntroActivity sees a normal
        // launcher start.
        if (extras != null && extras.getExtras() != null) {
            intent.putExtras(extras.getExtras());
        }
        Activity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
        assertTrue(intro.isFinishing());
        return follow(intro, AutoConnActivity.class);
    }

    /** Opens the activity that the app started last, as Android would. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        // getNextStartedActivity consumes intents, so started intents of other types that come
        // before the wanted one are dropped.
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && !type.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(from).getNextStartedActivity();
        }
        assertTrue("no " + type.getSimpleName() + " started", next != null);
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Worker threads post to the main looper, so it is drained before each check; the 50
            // ms sleep gives those threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The deadline is checked only after a failed check, so a condition that already holds
            // passes.
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Calls the supporter's console of the stand-in server. */
    String operator(String path) throws Exception {
        // The body is trimmed so that one-line answers, such as a code, compare directly.
        InputStream in = new URL("http://127.0.0.1:" + server.port() + "/operator/" + path).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8").trim();
    }
}
