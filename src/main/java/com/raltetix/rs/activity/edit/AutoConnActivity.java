/*
 * The activity is the agent's start screen. It opens one shared ConnectionManager and starts a
 * session in a way that depends on how it was launched: help mode, USB mode, a push intent, an AC
 * intent, auto-connect mode, an update extra, a manual extra, or otherwise the start handler.
 * onCreate builds the message handlers before anything else, because checkProcessReady and
 * postStatus send through notReadyHandler and statusHandler. Worker threads and AppUtil.connect
 * report back through those handlers to the UI thread. The static instance, active, settingOpened
 * and locale fields are shared with other classes. An SMS content observer, a screen and battery
 * receiver and ongoing notifications are registered here, and onDestroy releases them.
 */
package com.raltetix.rs.activity.edit;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.rsupport.rs.service.RemoteApiService;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raltetix.common.AgentState;
import com.raltetix.rs.activity.RCAbstractActivity;
import com.raltetix.rs.activity.lock.ScreenLockFunction;
import com.raltetix.rs.activity.lock.ScreenUnlockFunction;
import com.raltetix.rs.activity.qihoo360.R;
import com.raltetix.rs.config.AppConfig;
import com.raltetix.rs.dialog.CustomDialog;
import com.raltetix.rs.dialog.CustomDialogBuilder;
import com.raltetix.rs.net.mode.ConnectMode;
import com.raltetix.rs.engine.session.core.ConnectionManager;
import com.raltetix.rs.error.ErrorCodes;
import com.raltetix.rs.callback.ConnectionTask;
import com.raltetix.rs.permission.PermissionRequester;
import com.raltetix.rs.process.ProcessChecker;
import com.raltetix.rs.receiver.SystemEventReceiver;
import com.raltetix.rs.service.AgentService;
import com.raltetix.rs.service.SupportService;
import com.raltetix.rs.util.AppUtil;
import com.raltetix.rs.util.Logger;
import com.raltetix.rs.util.PhoneCrypto;

import java.util.Locale;

public class AutoConnActivity extends RCAbstractActivity implements View.OnClickListener {
    /**
     * Assigned in onCreate and initActivity. initViews reads it to fetch the phone number, and
     * onCreateDialog uses it as the dialog context, so it must be set before either of those runs.
     */
    static AutoConnActivity instance;
    static {
        // Runs once when the class is first loaded. If the native library is missing, loading
        // fails before any instance is created.
        System.loadLibrary("jzlib");
    }

    /**
     * Captured from the app configuration in onCreate. isM3Agreed calls toString on it, so that
     * method needs onCreate to have run first.
     */
    private static Locale locale;
    public static final int STATE_NONE = 0;
    private ConnectionManager connection;
    TextView phoneNumberView;
    /**
     * Set true in onCreate and initActivity so other classes can tell the activity has been
     * created.
     */
    public static boolean active;
    ProgressBar progressCircle;
    Button connectButton;
    String phoneNumber;
    private Resources resources;
    private MenuItem manualMenuItem;
    private MenuItem settingMenuItem;
    private MenuItem aboutMenuItem;
    /**
     * Set when the settings or about screen is opened from the options menu.
     */
    public static boolean settingOpened;
    private HelpModeController helpSession;

    SystemEventReceiver screenReceiver;
    ContentObserver smsObserver;
    /**
     * True while a permission request for auto connect or update is pending. onNewIntent skips
     * push and AC connects while it is set, and resetState clears it.
     */
    boolean autoConnecting;
    /**
     * These handlers are created in onCreate or initHandlers before any connection starts. Workers
     * post to them so that views change on the UI thread.
     */
    public Handler startHandler;
    public Handler errorHandler;
    public Handler stateHandler;
    public Handler statusHandler;
    public Handler notReadyHandler;
    public Handler retryHandler;
    public Handler buttonHandler;
    public Handler progressHandler;
    SoundPool soundPool;
    /**
     * Holds the stream id that stopSound passes to SoundPool.stop.
     */
    int streamId;
    int soundId;
    /**
     * The constructor fills in the SMS provider URI, column keys and message-type codes. On API 19
     * and above, registerSmsObserver replaces the URI with the platform constant.
     */
    Uri smsUri;
    String smsTypeKey;
    String smsSubjectKey;
    String smsBodyKey;
    int smsTypeInbox;
    int smsTypeSent;
    ConnectionTask updateCallback;

    final int stateIdle = 0;
    final int stateConnecting = 1;
    final int stateWaiting = 2;
    final int stateError = 3;
    final int stateReady = 4;
    final int stateTimeout = 5;
    final int stateClosed = 6;
    final int stateUnknown = 7;
    /**
     * Gates onClick, connectWithStoredNumber and connectWithCode. onBackPressed treats false as an
     * attempt in progress and moves to the background instead of finishing.
     */
    boolean connectEnabled = true;
    /**
     * Written back into the phone number view by onNewIntent and setDescriptionTexts. It starts
     * empty.
     */
    String displayedNumber = "";
    Handler handler = new ActivityHandler(this);

    /**
     * The final fields suffixMarker and hashSalt must be assigned here. The SMS defaults are also
     * set here so that registerSmsObserver has a URI on devices below API 19.
     */
    public AutoConnActivity() {
        super();
        this.smsUri = Uri.parse("content://sms");
        this.smsTypeKey = "type";
        this.smsSubjectKey = "subject";
        this.smsBodyKey = "body";
        this.smsTypeInbox = 1;
        this.smsTypeSent = 2;

        this.suffixMarker = "[360]";
        // Used as the first part of the hash input in verifyCode.
        this.hashSalt = "remotecall service";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The tag is set before the superclass onCreate runs, so logTag is ready for the Logger
        // calls that follow.
        setLogTag("AutoConnActivity");
        super.onCreate(savedInstanceState);

        // When the app is closing, the activity finishes before registering anything. onDestroy
        // then finds connection and screenReceiver null and skips their release.
        if (AppUtil.isClosing(this)) {
            finish();
            return;
        }

        AppUtil.isValidPhone(getCachedPhoneNumber(this));

        // instance must be set before initViews, which reads the phone number through it.
        active = true;
        instance = this;
        ProcessChecker.init(this);

        AppUtil.prepare();

        // Created before initViews and before the launch branches, because checkProcessReady and
        // isNetworkReady post through statusHandler and notReadyHandler.
        startHandler = new CheckConnHandler(this);
        errorHandler = new HideViewHandler(this);
        stateHandler = new ShowViewHandler(this);
        statusHandler = new ErrorMessageHandler(this);
        notReadyHandler = new FinishHandler(this);
        retryHandler = new PhoneNumberHandler(this);
        buttonHandler = new EnableButtonHandler(this);
        progressHandler = new ShowDialogHandler(this);

        // Stored statically for isM3Agreed.
        locale = getApplicationContext().getResources().getConfiguration().locale;
        setContentView(R.layout.autoconn);

        // INVISIBLE hides the view but keeps its space in the layout.
        if (!AppConfig.autoConnVisible) {
            findViewById(R.id.autoconn).setVisibility(View.INVISIBLE);
        }

        // initViews must come first: it sets resources, which the connect notification it posts
        // needs, and it re-registers the screen receiver.
        initViews();
        registerSmsObserver();

        RemoteApiService.notifyState(10);
        // HELP MODE INIT
        if (AgentState.helpMode) {
            // The branches are tried in this order and only the first match runs. Help mode
            // outranks USB, push, AC and auto-connect mode.
            RemoteApiService.notifyState(15);
            this.helpSession = new HelpModeController();
            this.helpSession.start();
        } else if (AppUtil.isUsbMode(this)) {
            this.connectFromUsb(getIntent());
        } else if (AppUtil.isPushIntent(getIntent())) {
            this.connectFromPush(getIntent());
        } else if (AppUtil.isAcIntent(getIntent())) {
            // An AC intent takes the same path as USB. It connects with its conncode extra in
            // MODE_AUTO.
            this.connectFromUsb(getIntent());
        } else if (AppUtil.isAutoConnMode(this)) {
            startAutoConnect();
        } else {
            // A valid number in an update intent switches to the update flow and skips both the
            // manual and the automatic start.
            if (handleUpdateExtra(this)) {
                showPhoneLayout();
                return;
            }
            if (isManualIntent(getIntent())) {
                this.startManualConnect();
                return;
            }
            // auto connect
            if (isNetworkReady() && isUpdateRequested()) {
                // The connect continues in ConnectResultListener after the permission result.
                // autoConnecting stays true until resetState clears it.
                PermissionRequester.request(this, new ConnectResultListener(this));
                this.autoConnecting = true;
                return;
            }
            // With no network, or with no update requested, the default start sequence runs
            // through CheckConnHandler.
            this.startHandler.sendEmptyMessage(0);
        }
    }

    /** An auto start or update phase has ended. */
    final void resetState() {
        autoConnecting = false;
    }

    /**
     * Acts only when the boolean extra "update" is true. In that case it stores the encrypted
     * "phonenumber" extra whether or not it is valid, and returns AppUtil.isValidPhone for it. It
     * returns false when the extra is absent or false.
     */
    private boolean handleUpdateExtra(Activity activity) {
        boolean ret = false;
        if (activity.getIntent().getBooleanExtra("update", false)) {
            String number = activity.getIntent().getStringExtra("phonenumber");
            savePhoneNumber(activity, number);
            ret = AppUtil.isValidPhone(number);
        }
        return ret;
    }

    /**
     * When checkProcessReady returns false, nothing starts here, since that method has already
     * scheduled FinishHandler.
     */
    private void startAutoConnect() {
        if (checkProcessReady()) {
            createConnection();
            new ConnectThread(this).start();
            AppUtil.startAutoConnect(this, buttonHandler, statusHandler);
        }
    }

    /**
     * Creates a connection and a ReconnectThread only when none exists and the process check
     * passes. The "serveraddr" extra is saved under "address" either way. The connect itself runs
     * only when a connection exists and the network is up.
     */
    private void connectFromUsb(Intent intent) {
        if (connection == null && checkProcessReady()) {
            createConnection();
            new ReconnectThread(this).start();
        }

        SharedPreferences.Editor editor = getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
        editor.putString("address", intent.getStringExtra("serveraddr"));
        // commit writes synchronously, so the address is stored before AppUtil.connect runs below.
        editor.commit();

        if (connection != null && isNetworkReady()) {
            // The button is disabled through buttonHandler before the connect, which stops a
            // second tap from starting another attempt.
            sendButtonState(false);
            AppUtil.connect(this, ConnectMode.MODE_AUTO, intent.getStringExtra("conncode"), new AutoConnCallback(this), statusHandler);
        }
    }

    /**
     * Same flow as connectFromUsb, but it starts a RetryThread and connects in MODE_PHONE with the
     * "phonenumber" extra.
     */
    private void connectFromPush(Intent intent) {
        if (this.connection == null && this.checkProcessReady()) {
            createConnection();
            new RetryThread(this).start();
        }

        SharedPreferences.Editor editor = this.getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
        editor.putString("address", intent.getStringExtra("serveraddr"));
        editor.commit();

        if (this.connection != null && this.isNetworkReady()) {
            sendButtonState(false);
            AppUtil.connect(this, ConnectMode.MODE_PHONE, intent.getStringExtra("phonenumber"), new AutoConnCallback(this), statusHandler);
        }
    }

    /**
     * Returns false when the "manual" extra is missing.
     */
    private static boolean isManualIntent(Intent intent) {
        return intent.getBooleanExtra("manual", false);
    }

    /**
     * Starts nothing when a connection already exists or when another process is running.
     */
    private void startManualConnect() {
        if (connection == null && this.checkProcessReady()) {
            this.createConnection();
            new ManualConnThread(this).start();
        }
    }

    public final void requestAutoConnect() {
        AppUtil.startAutoConnect(this, buttonHandler, statusHandler);
    }

    private void checkAcConnect() {
        AppUtil.isAcIntent(getIntent());
    }

    /**
     * Returns true only when AppUtil reports a network. Otherwise it posts the ErrorCodes message
     * for 20003 to the status handler and returns false.
     */
    private boolean isNetworkReady() {
        boolean ret = true;
        if (!AppUtil.isNetworkAvailable()) {
            postStatus(ErrorCodes.getMessage(20003));
            ret = false;
        }
        return ret;
    }

    /**
     * Always false while AppConfig.useUpdateExtra is off. When it is on, the method returns true
     * for an intent with no extras at all, or with the boolean "Update" set. This key differs in
     * case from the "update" key that handleUpdateExtra reads. For example, extras holding only
     * "manual" give false.
     */
    private boolean isUpdateRequested() {
        boolean ret = false;
        if (AppConfig.useUpdateExtra) {
            Bundle bundle = getIntent().getExtras();
            if (bundle == null || bundle.getBoolean("Update")) {
                ret = true;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Same decision as the tail of onCreate: a permission-driven connect when the network is up
     * and an update is requested, otherwise the start handler.
     */
    private void tryAutoConnect() {
        if (isNetworkReady() && isUpdateRequested()) {
            PermissionRequester.request(this, new ConnectResultListener(this));
            this.autoConnecting = true;
            return;
        }
        this.startHandler.sendEmptyMessage(0);
    }

    /**
     * Repeats onCreate's setup: static fields, process checker, handlers, locale and layout.
     */
    private void initActivity() {
        active = true;
        instance = this;
        ProcessChecker.init(this);
        AppUtil.prepare();
        initHandlers();
        locale = getApplicationContext().getResources().getConfiguration().locale;
        setContentView(R.layout.autoconn);
        if (!AppConfig.autoConnVisible) {
            findViewById(R.id.autoconn).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The old screen receiver is unregistered before a new one is made, so repeated calls such as
     * restartConnection leave only one registered. The connect button starts disabled until
     * buttonHandler enables it.
     */
    private void initViews() {
        AppUtil.currentActivity = this;
        resources = AppUtil.getAppResources();
        ConnectMode.initialize();
        ConnectMode.resetState();

        unregisterScreenReceiver();
        screenReceiver = new SystemEventReceiver();
        // BATTERY_CHANGED is a sticky broadcast, so the receiver also gets the last battery state
        // as soon as it is registered.
        IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.BATTERY_CHANGED");
        registerReceiver(screenReceiver, filter);

        connectButton = (Button) findViewById(R.id.connect);
        connectButton.setOnClickListener(this);
        connectButton.setEnabled(false);

        progressCircle = (ProgressBar) findViewById(R.id.progcircle);

        phoneNumber = AppUtil.getPhoneNumber(instance);

        phoneNumberView = (TextView) findViewById(R.id.phonenumber);

        addConnectNotification();
    }

    private void registerScreenReceiver() {
        screenReceiver = new SystemEventReceiver();
        IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.BATTERY_CHANGED");
        registerReceiver(screenReceiver, filter);
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * logged. Nulling the field makes a second call a no-op.
     */
    private void unregisterScreenReceiver() {
        Logger.debug(logTag, "unRegScreenStateBroadcast");
        if (screenReceiver != null) {
            try {
                unregisterReceiver(screenReceiver);
            } catch (IllegalArgumentException e) {
                Logger.error(logTag, e.getLocalizedMessage());
            }
            screenReceiver = null;
        }
    }

    /**
     * Passing true for notifyForDescendants makes changes to single-message URIs under the SMS URI
     * fire the observer. The Handler is created on the calling thread's looper, which is the main
     * thread when called from onCreate.
     */
    private void registerSmsObserver() {
        if (Build.VERSION.SDK_INT >= 19) {
            smsUri = Telephony.Sms.CONTENT_URI;
            smsTypeKey = "type";
            smsSubjectKey = "subject";
            smsBodyKey = "body";

            smsTypeInbox = 1;
            smsTypeSent = 2;
        }

        smsObserver = new SmsObserver(this, new Handler());
        getContentResolver().registerContentObserver(smsUri, true, smsObserver);
    }

    private final String suffixMarker;
    private final String hashSalt;

    /**
     * Acts only on legacy devices and strings of at least 5 characters. It cuts the text at the
     * last "[360]". For example, "123456[360]" becomes "123456", and a string without the marker
     * is returned unchanged.
     */
    private static String stripMarker(Context context, String result) {
        if ((AppUtil.isLegacyDevice(context)) && (result != null) && (result.length() >= 5)) {
            int ix = result.lastIndexOf("[360]");
            if (ix >= 0) {
                result = result.substring(0, ix);
            }
        }
        return result;
    }

    /**
     * Returns true only when the last 10 characters of body equal 10 characters cut from a hash.
     * The hash input is hashSalt, then the package name, then the last six characters of the
     * device phone number, with the cached number used when the live one is blank or shorter than
     * 6. A body under 10 characters, or no usable number, gives false.
     */
    final boolean verifyCode(Context context, String body) {
        boolean result = false;
        if (body != null && body.length() >= 10) {
            String foundCode = body.substring(body.length() - 10);

            String seed = AppUtil.getPhoneNumber(context);
            if (seed != null && !seed.trim().equals("") && seed.length() >= 6) {
                // ok
            } else {
                // attempt phone number from cache
                Logger.debug(logTag, "Failed to obtain the phone number.");
                // The cached number is the encrypted value saved by savePhoneNumber.
                seed = getCachedPhoneNumber(context);
                if (seed != null && !seed.trim().equals("") && seed.length() >= 6) {
                    // ok
                } else {
                    Logger.error(logTag, "Failed to obtain the cache number.");
                    return result;
                }
            }
            // For example, a seed of "13800001234" gives the key "001234".
            String key = seed.substring(seed.length() - 6);
            // hash
            String input = this.hashSalt + context.getPackageName() + key;
            String hash = AppUtil.computeHash(input);
            // Indices 11 through 20 give exactly 10 characters, the same length as foundCode. The
            // hash must be at least 21 characters long, or substring throws.
            String code = hash.substring(11, 21);

            // Only two characters of each code are logged, at index 3 and the second to last.
            Logger.debug(logTag, "this : " + code.charAt(3) + code.charAt(code.length() - 2)
                    + ", sms : " + foundCode.charAt(3) + foundCode.charAt(foundCode.length() - 2));

            result = code.equals(foundCode);
        }

        return result;
    }

    /**
     * Looks at the last 16 characters of body. If they hold no space, the first 6 of them must
     * parse as an int. For example, "Code 123456ABCDEFGHIJ" gives "123456". A tail with a space,
     * or a body under 16 characters, gives null. A leading sign such as "-12345" also parses.
     */
    final String extractCode(String body) {
        String code = null;
        if (body != null && body.length() >= 16) {
            body = body.substring(body.length() - 16);
            if (!body.contains(" ")) {
                code = body.substring(0, 6);
                try {
                    Integer.parseInt(code);
                } catch (NumberFormatException e) {
                    code = null;
                    Logger.error(logTag, Log.getStackTraceString(e));
                }
            }
        }
        return code;
    }

    /**
     * Starts IntroActivity by explicit component name in this package. FLAG_ACTIVITY_NEW_TASK lets
     * a non-activity context start it. The "conncode" extra is added only when a code is given.
     */
    public static void startIntroActivity(Context context, String code) {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.setAction("android.intent.action.MAIN");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_FORWARD_RESULT
                | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        if (code != null) {
            intent.putExtra("conncode", code);
        }
        ComponentName component = new ComponentName(context.getPackageName(), "com.raltetix.rs.activity.edit.IntroActivity");
        intent.setComponent(component);
        context.startActivity(intent);
    }

    /**
     * Called only from onDestroy. The field is left set afterwards.
     */
    private void releaseConnectionObserver() {
        if (smsObserver != null) {
            getContentResolver().unregisterContentObserver(smsObserver);
        }
    }

    /**
     * ProcessChecker.check runs before isRunning is read. When another process is running, the
     * method reports state 25, shows the not-ready text, schedules FinishHandler after 3000 ms and
     * returns false.
     */
    public final boolean checkProcessReady() {
        boolean isReady = false;
        Logger.debug(logTag, "checkProcess");
        ProcessChecker.check(this);
        if (ProcessChecker.isRunning(this)) {
            RemoteApiService.notifyState(25);
            postStatus(getString(R.string.auto_notready));
            notReadyHandler.sendEmptyMessageDelayed(0, 3000L);
        } else {
            isReady = true;
        }
        return isReady;
    }

    /**
     * Same outcome as checkProcessReady, but it reads isRunning without running
     * ProcessChecker.check first.
     */
    private boolean isProcessReady() {
        boolean ready = false;
        if (ProcessChecker.isRunning(this)) {
            RemoteApiService.notifyState(25);
            postStatus(getString(R.string.auto_notready));
            notReadyHandler.sendEmptyMessageDelayed(0, 3000L);
        } else {
            ready = true;
        }
        return ready;
    }

    /**
     * Reloads the description texts, the number and the button label. onNewIntent does the same
     * thing inline.
     */
    private void setDescriptionTexts() {
        ((TextView) findViewById(R.id.desc1)).setText(AppUtil.getString(R.string.auto_360_desc1));
        ((TextView) findViewById(R.id.desc2)).setText(AppUtil.getString(R.string.auto_360_desc2));
        ((TextView) findViewById(R.id.desc3)).setText(AppUtil.getString(R.string.auto_360_desc3));
        ((TextView) findViewById(R.id.desc4)).setText(AppUtil.getString(R.string.auto_360_desc4));
        ((TextView) findViewById(R.id.phonenumber)).setText(displayedNumber);
        connectButton.setText(AppUtil.getString(R.string.auto_connect));
    }

    final ConnectionManager getConnector() {
        return connection;
    }

    /**
     * The previous ConnectionManager is cleaned up before getInstance, so the field and the
     * callback always point at a fresh instance bound to this activity.
     */
    public final void createConnection() {
        ConnectionManager.cleanup();
        connection = ConnectionManager.getInstance(this);
        connection.setCallback(this);
    }

    private void cancelConnectionTimer() {
        if (connection != null) {
            connection.timer.cancel();
        }
    }

    /**
     * Only the connect button is handled. It dials in MODE_PHONE with phoneNumber, which initViews
     * read, and disables the button first.
     */
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.connect:
                if (isNetworkReady()) {
                    if (this.connectEnabled) {
                        sendButtonState(false);
                        AppUtil.connect(this, ConnectMode.MODE_PHONE, this.phoneNumber, new AutoConnCallback(this), this.statusHandler);
                    }
                }
                return;
            default:
                break;
        }
    }

    private void connectWithStoredNumber() {
        if (isNetworkReady()) {
            if (this.connectEnabled) {
                sendButtonState(false);
                AppUtil.connect(this, ConnectMode.MODE_PHONE, this.phoneNumber, new AutoConnCallback(this), this.statusHandler);
            }
        }
    }

    /**
     * Used for code-based connects. Like a button tap, it needs the network and connectEnabled.
     */
    public final void connectWithCode(String connectionCode) {
        if (isNetworkReady()) {
            if (this.connectEnabled) {
                sendButtonState(false);
                AppUtil.connect(this, ConnectMode.MODE_CODE, connectionCode, new AutoConnCallback(this), this.statusHandler);
            }
        }
    }

    /**
     * Callable from worker threads: the text travels in msg.obj and ErrorMessageHandler shows it
     * on the handler's thread. Message.obtain reuses pooled messages.
     */
    public final void postStatus(String text) {
        Message msg = Message.obtain();
        msg.obj = text;
        statusHandler.sendMessage(msg);
    }

    private void addConnectNotification() {
        // Notification id 2 opens this activity and is the only notification posted with the
        // default sound.
        showNotification(R.string.statusbar_connect, R.string.statusbar_service_connect, R.drawable.upbaricon, AutoConnActivity.class, true, 2);
    }

    /**
     * Reposting id 2 replaces the connect notification with one that opens UserActionActivity. The
     * lock entry under id 1 is added only when a ConnectionManager exists and either screen lock
     * is available or locking is enabled.
     */
    private void addUserActionNotification() {
        showNotification(R.string.statusbar_connect, R.string.statusbar_service_connect, R.drawable.upbaricon, UserActionActivity.class, false, 2);
        ConnectionManager cm = ConnectionManager.getInstance(null);
        if (cm != null && (cm.isScreenLockAvailable() || AppUtil.isLockEnabled())) {
            showNotification(R.string.screenlock_lock, R.string.screenlock_lock_desc, R.drawable.blind, ScreenLockFunction.class, false, 1);
        }
    }

    /**
     * Same as addUserActionNotification, but id 1 points at the unlock function. Because it shares
     * that id, it replaces any lock notification.
     */
    public final void showUnlockNotification() {
        showNotification(R.string.statusbar_connect, R.string.statusbar_service_connect, R.drawable.upbaricon, UserActionActivity.class, false, 2);
        ConnectionManager cm = ConnectionManager.getInstance(null);
        if (cm != null && (cm.isScreenLockAvailable() || AppUtil.isLockEnabled())) {
            showNotification(R.string.screenlock_unlock, R.string.screenlock_unlock_desc, R.drawable.blind, ScreenUnlockFunction.class, false, 1);
        }
    }

    public final void showLockStatus() {
        showNotification(R.string.statusbar_connect, R.string.statusbar_service_connect, R.drawable.upbaricon, UserActionActivity.class, false, 2);
        ConnectionManager cm = ConnectionManager.getInstance(null);
        if (cm != null && (cm.isScreenLockAvailable() || AppUtil.isLockEnabled())) {
            showNotification(R.string.screenlock_lock, R.string.screenlock_lock_desc, R.drawable.blind, ScreenLockFunction.class, false, 1);
        }
    }

    /**
     * NO_CLEAR and ONGOING keep the entry from being swiped away. notify replaces any earlier
     * notification with the same id. The id 1 notification is also stored in
     * AgentState.notification for other code. resources must have been set by initViews.
     */
    private void showNotification(int title, int text, int icon, Class cls, boolean sound, int id) {
        Notification notification = new Notification(icon, resources.getString(R.string.common_app_name), System.currentTimeMillis());
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        if (sound) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        PendingIntent pit = PendingIntent.getActivity(this, 0, new Intent(this, cls), 0);
        notification.setLatestEventInfo(getApplicationContext(), resources.getText(title), resources.getText(text), pit);
        ((NotificationManager) getSystemService("notification")).notify(id, notification);

        if (id == 1) {
            AgentState.notification = notification;
        }
    }

    public final void setWaiting(boolean isVisible) {
        if (isVisible) {
            progressCircle.setVisibility(View.VISIBLE);
        } else {
            progressCircle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The order matters: the notification switches to the user-action target, the services stop,
     * the task moves back, and then SupportService starts.
     */
    public final void onConnected() {
        addUserActionNotification();
        AppUtil.stopServices(this);
        moveToBackground();
        startService(new Intent(this, SupportService.class));
    }

    /**
     * What-codes for EnableButtonHandler: 1 enables the button and 0 disables it.
     */
    public final void sendButtonState(boolean state) {
        if (state) {
            buttonHandler.sendEmptyMessage(1);
        } else {
            buttonHandler.sendEmptyMessage(0);
        }
    }

    public final void closePage() {
        Log.i("AutoConnActivity", "closeProcess");
        stopService(new Intent(this, SupportService.class));
    }

    /**
     * Asks AgentService to close by sending the "type" extra "close".
     */
    private void sendCloseIntent() {
        Intent intent = new Intent(this, AgentService.class);
        intent.putExtra("type", "close");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        Log.i("AutoConnActivity", "onBackPressed");
        // While connected, or while an attempt has the button disabled, back moves the task behind
        // instead of finishing. Finishing would run onDestroy and release the connection.
        if (ConnectionManager.connected || !connectEnabled) {
            moveToBackground();
            return;
        } else {
            finish();
            return;
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            // A long press on back is consumed by returning true. Other keys go to the superclass.
            case KeyEvent.KEYCODE_BACK:
                Logger.debug(logTag, "onKeyLongPress KEYCODE_BACK");
                break;
            default:
                result = super.onKeyLongPress(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(logTag, "onDestroy");

        // The connection is released and nulled before the receivers, so later callbacks see no
        // connection.
        if (connection != null) {
            connection.release();
            connection = null;
        }

        // Unregister broadcast
        unregisterScreenReceiver();
        releaseConnectionObserver();

        AppUtil.onActivityDestroyed(this);
        ((ActivityManager) getSystemService("activity")).restartPackage(getPackageName());
        // Once ConnectionManager.restartCount reaches 5 or more, the whole process exits after
        // cleanup.
        if (ConnectionManager.restartCount >= 5) {
            Logger.debug(logTag, "onDestroy System Exit");
            System.exit(0);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Logger.debug(logTag, "onNewIntent");
        // setIntent makes later getIntent calls, such as isUpdateRequested, see the new intent.
        setIntent(intent);

        ((TextView) findViewById(R.id.desc1)).setText(AppUtil.getString(R.string.auto_360_desc1));
        ((TextView) findViewById(R.id.desc2)).setText(AppUtil.getString(R.string.auto_360_desc2));
        ((TextView) findViewById(R.id.desc3)).setText(AppUtil.getString(R.string.auto_360_desc3));
        ((TextView) findViewById(R.id.desc4)).setText(AppUtil.getString(R.string.auto_360_desc4));
        ((TextView) findViewById(R.id.phonenumber)).setText(displayedNumber);
        connectButton.setText(AppUtil.getString(R.string.auto_connect));

        // Unlike onCreate, USB mode is checked before help mode here. Push and AC intents are
        // ignored while an auto-connect permission request is pending.
        if (AppUtil.isUsbMode(this)) {
            Logger.debug(logTag, "onNewIntent isUSBConnectMode");
            connectFromUsb(intent);
        } else if (AgentState.helpMode) {
            Logger.debug(logTag, "Help mode");
            RemoteApiService.notifyState(10);
            RemoteApiService.notifyState(15);
            helpSession = new HelpModeController();
            helpSession.start();
        } else if (AppUtil.isPushIntent(intent)) {
            Logger.debug(logTag, "AutoConnPN mode");
            RemoteApiService.notifyState(10);
            if (!autoConnecting) {
                connectFromPush(intent);
            }
        } else if (AppUtil.isAcIntent(intent)) {
            Logger.debug(logTag, "AutoConnAC mode");
            RemoteApiService.notifyState(10);
            if (!autoConnecting) {
                connectFromUsb(intent);
            }
        } else if (isManualIntent(intent)) {
            this.startManualConnect();
        }
        // release & reconnect
        else if (intent.getBooleanExtra("REBOOT", false)) {
            Logger.debug(logTag, "onNewIntent REBOOT");
            restartConnection();
        }
        // close check
        else if (intent.getBooleanExtra("exit", false)) {
            Logger.debug(logTag, "onNewIntent exit");
            AgentState.exitCommand = false;
            finish();
        } else if (AgentState.exitCommand) {
            Logger.debug(logTag, "onNewIntent isExitCommand");
            AgentState.exitCommand = false;
            finish();
        } else if (AgentState.closePage && !ConnectionManager.connected) {
            Logger.debug(logTag, "onNewIntent isClosePage");
            sendCloseIntent();
        }
        // user action check
        else if (ConnectionManager.connected) {
            Logger.debug(logTag, "onNewIntent isConnected UserAction");
            if (AgentState.userActionMode) {
                showUnlockNotification();
            } else {
                showLockStatus();
            }
            sendUserActionIntent();
        } else if (AgentState.returnToAutoConn) {
            AgentState.returnToAutoConn = false;
            // A manual start opened manual entry before the start sequence, which hides the circle.
            if (progressCircle.getVisibility() == View.VISIBLE) {
                startHandler.sendEmptyMessage(0);
            }
        } else if (AppUtil.currentActivity instanceof ManualConnActivity) {
            Logger.debug(logTag, "onNewIntent ManualConnActivity");
            startActivity(new Intent(this, ManualConnActivity.class));
        }
    }

    private void sendUserActionIntent() {
        Intent intent = new Intent(this, AgentService.class);
        intent.putExtra("type", "useraction");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    /**
     * Re-runs initViews, which re-registers the screen receiver and reposts the connect
     * notification. It then replaces the connection and starts a LoadThread.
     * AppUtil.startAutoConnect runs even when the process check fails.
     */
    private void restartConnection() {
        initViews();
        if (checkProcessReady()) {
            createConnection();
            new LoadThread(this).start();
        }
        AppUtil.startAutoConnect(this, buttonHandler, statusHandler);
    }

    /**
     * The timer is cancelled before stop. Both steps are skipped when no connection exists.
     */
    public final void disposeConnection() {
        if (connection != null) {
            connection.timer.cancel();
        }
        if (connection != null) {
            connection.stop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        Logger.debug(logTag, "onCreateOptionsMenu");
        // All three items share group 0 and order 0, so they appear in insertion order: manual,
        // about, setting. The ids 1, 3 and 2 are matched in onOptionsItemSelected.
        manualMenuItem = menu.add(0, 1, 0, R.string.menu_manuconn);
        manualMenuItem.setIcon(R.drawable.menu);

        aboutMenuItem = menu.add(0, 3, 0, R.string.menu_about);
        aboutMenuItem.setIcon(R.drawable.about);

        settingMenuItem = menu.add(0, 2, 0, R.string.menu_setting);
        settingMenuItem.setIcon(R.drawable.setting);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Logger.debug(logTag, "onPrepareOptionsMenu");
        // The whole group is hidden while the progress circle shows. Help mode then hides settings
        // even when the group is visible.
        if (progressCircle.isShown()) {
            menu.setGroupVisible(0, false);
        } else {
            menu.setGroupVisible(0, true);
            manualMenuItem.setTitle(R.string.menu_manuconn);
            settingMenuItem.setTitle(R.string.menu_setting);
            aboutMenuItem.setTitle(R.string.menu_about);
        }
        if (AgentState.helpMode) {
            settingMenuItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.debug(logTag, "onOptionsItemSelected");
        switch (item.getItemId()) {
            case 1:
                startActivity(new Intent(this, ManualConnActivity.class));
                break;
            case 2:
                // settingOpened is set for the about screen as well as for settings.
                settingOpened = true;
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case 3:
                settingOpened = true;
                startActivity(new Intent(this, AboutActivity.class));
                break;
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        CustomDialogBuilder adb = new CustomDialogBuilder(instance);
        // Ids 0 and 1 get confirm and exit buttons. Ids 5, 3 and 7 show a message whose OK button
        // finishes the activity. Ids 2 and 4 show the update-complete message without finishing.
        // Any other id gets a dialog with neither.
        if ((id == 0) || (id == 1)) {
            adb.setConfirmListener(new ConfirmClickListener(this, id));
            adb.setCancelListener(new ExitClickListener(this, id));
            adb.addButtons();
        } else if (id == 5) {
            showDialogWithButtons(adb, getString(R.string.update_ok), getString(R.string.auto_notinstall), true);
        } else if (id == 3) {
            showDialogWithButtons(adb, getString(R.string.update_ok), getString(R.string.err_nohost), true);
        } else if (id == 7) {
            showDialogWithButtons(adb, getString(R.string.update_ok), getString(R.string.err_failnetwork), true);
        } else if ((id == 2) || (id == 4)) {
            showDialogWithButtons(adb, getString(R.string.update_ok), getString(R.string.update_complete_agent_ready), false);
        }
        // The dialog is shown here and focus is moved to the builder's focus view before it is
        // returned.
        CustomDialog ad = adb.create();
        ad.show();
        adb.getFocusView().requestFocus();
        return ad;
    }

    /**
     * The title argument becomes the button label. finishOnClose decides whether
     * ExitDialogClickListener finishes the activity.
     */
    private void showDialogWithButtons(CustomDialogBuilder adb, String title, String message, boolean finishOnClose) {
        adb.setButton(title, new ExitDialogClickListener(this, finishOnClose));
        adb.setMessage(message);
    }

    /**
     * Hides the number and the connect button while an update runs. With a network,
     * UpdateResultListener takes over after the permission request. Without one, dialog 7 shows
     * the network failure message.
     */
    private void showPhoneLayout() {
        findViewById(R.id.phonelayout).setVisibility(View.INVISIBLE);
        findViewById(R.id.connect).setVisibility(View.INVISIBLE);
        if (AppUtil.isNetworkAvailable()) {
            updateCallback = new UpdateResultListener(this);
            PermissionRequester.request(this, updateCallback);
            autoConnecting = true;
        } else {
            showDialog(7);
        }
    }

    private void initHandlers() {
        startHandler = new CheckConnHandler(this);
        errorHandler = new HideViewHandler(this);
        stateHandler = new ShowViewHandler(this);
        statusHandler = new ErrorMessageHandler(this);
        notReadyHandler = new FinishHandler(this);
        retryHandler = new PhoneNumberHandler(this);
        buttonHandler = new EnableButtonHandler(this);
        progressHandler = new ShowDialogHandler(this);
    }

    /**
     * Gives other classes in the package access to the private formatter.
     */
    static String formatPhoneNumber(AutoConnActivity activity, int start, int firstSplit, int secondSplit, int end) {
        return activity.formatPhoneNumber(start, firstSplit, secondSplit, end);
    }

    /**
     * Joins three slices of phoneNumber with hyphens. For example, "01012345678" with (0, 3, 7,
     * 11) gives "010-1234-5678". It throws when phoneNumber is null or an index is out of range.
     */
    private String formatPhoneNumber(int start, int firstSplit, int secondSplit, int end) {
        String phoneNumberText = "";
        phoneNumberText = phoneNumberText + phoneNumber.substring(start, firstSplit);
        phoneNumberText = phoneNumberText + "-";
        phoneNumberText = phoneNumberText + phoneNumber.substring(firstSplit, secondSplit);
        phoneNumberText = phoneNumberText + "-";
        phoneNumberText = phoneNumberText + phoneNumber.substring(secondSplit, end);
        Logger.debug(logTag, "phoneNumbertext : " + phoneNumberText);
        return phoneNumberText;
    }

    /**
     * Returns true when the server address equals the listed host and the locale string either
     * equals one of the full locales or contains one of the language prefixes. For example,
     * "en_US" gives true and "en_IN" gives false. It needs locale set by onCreate.
     */
    public static boolean isM3Agreed() {
        String lang = locale.toString();
        String hostAddress = AppConfig.serverAddress;
        Logger.debug("isM3Agree", "Locale : " + locale + "Server : " + hostAddress);

        return ((lang.equals("fr_FR")) && (hostAddress.equals("relay.example"))) ||
                ((lang.equals("ru_RU")) && (hostAddress.equals("relay.example"))) ||
                ((lang.equals("de_DE")) && (hostAddress.equals("relay.example"))) ||
                ((lang.equals("en_GB")) && (hostAddress.equals("relay.example"))) ||
                ((lang.equals("en_US")) && (hostAddress.equals("relay.example"))) ||
                ((lang.equals("pt_BR")) && (hostAddress.equals("relay.example"))) ||
                ((lang.equals("en_AU")) && (hostAddress.equals("relay.example"))) ||
                ((lang.equals("en_CA")) && (hostAddress.equals("relay.example"))) ||
                ((lang.equals("fr_CA")) && (hostAddress.equals("relay.example"))) ||
                ((lang.equals("nb_NO")) && (hostAddress.equals("relay.example"))) ||
                ((lang.equals("nn_NO")) && (hostAddress.equals("relay.example"))) ||
                ((lang.equals("pl_PL")) && (hostAddress.equals("relay.example"))) ||
                ((lang.contains("tr_")) && (hostAddress.equals("relay.example"))) ||
                ((lang.contains("ar_")) && (hostAddress.equals("relay.example"))) ||
                ((lang.contains("is_")) && (hostAddress.equals("relay.example"))) ||
                ((lang.contains("sv_")) && (hostAddress.equals("relay.example"))) ||
                ((lang.contains("da_")) && (hostAddress.equals("relay.example"))) ||
                ((lang.contains("no_")) && (hostAddress.equals("relay.example"))) ||
                ((lang.contains("fi_")) && (hostAddress.equals("relay.example"))) ||
                ((lang.contains("th_")) && (hostAddress.equals("relay.example")));
    }

    final void startSound() {
        Logger.debug(logTag, "start sound");
        // One stream at most, on the ring volume stream. load is asynchronous, so playback is left
        // to the load-complete listener.
        soundPool = new SoundPool(1, AudioManager.STREAM_RING, 0);
        soundPool.setOnLoadCompleteListener(new AutoConnSoundLoadListener(this));
        soundId = soundPool.load(this, R.raw.sedna, 1);
    }

    /**
     * Must follow startSound, since soundPool is null otherwise. The pool is released and nulled,
     * so a second call without a new startSound throws.
     */
    final void stopSound() {
        soundPool.stop(streamId);
        soundPool.unload(soundId);
        soundPool.release();
        soundPool = null;
        Logger.debug(logTag, "stop sound");
    }

    /**
     * Reads the encrypted "phonenumber" from the "setting" preferences and decrypts it. Any
     * exception is logged and null is returned.
     */
    private String getCachedPhoneNumber(Context context) {
        String ret = null;
        try {
            SharedPreferences pref = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
            ret = PhoneCrypto.decrypt(pref.getString("phonenumber", ""));
        } catch (Exception e) {
            Logger.error(logTag, Log.getStackTraceString(e));
        }
        return ret;
    }

    /**
     * Stores the number encrypted under the same key that getCachedPhoneNumber reads. It returns
     * false when encryption or the write throws.
     */
    private boolean savePhoneNumber(Context context, String number) {
        boolean ret = false;
        try {
            SharedPreferences.Editor pref = context.getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
            pref.putString("phonenumber", PhoneCrypto.encrypt(number));
            pref.commit();
            ret = true;
        } catch (Exception e) {
            Logger.error(logTag, Log.getStackTraceString(e));
        }
        return ret;
    }
}
