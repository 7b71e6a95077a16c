/*
 * Runs the screen where the user enters a six-digit access code, either in a plain text field with
 * a Connect button or on an on-screen keypad, depending on AppConfig.useKeypad. Keypad presses go
 * through onClick to appendDigit, which keeps a space after the third digit. connect() strips
 * whitespace, checks the length, sends a progress message and passes the code, a
 * ManualConnCallback and connectHandler to AppUtil.connect. The connectEnabled flag gates
 * attempts: connect clears it and onConnectFinished sets it again. After a successful connection,
 * onConnected posts ongoing notifications, hides the status bar, moves the task to the background
 * and starts SupportService. onAgreeDialogShown must run before onAgreeDialogClosed, because the
 * second releases the SoundPool the first creates.
 */
package com.raltetix.rs.activity.edit;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltetix.common.AgentState;
import com.raltetix.rs.activity.RCAbstractActivity;
import com.raltetix.rs.activity.lock.ScreenLockFunction;
import com.raltetix.rs.activity.lock.ScreenUnlockFunction;
import com.raltetix.rs.activity.qihoo360.R;
import com.raltetix.rs.config.AppConfig;
import com.raltetix.rs.error.ErrorCodes;
import com.raltetix.rs.net.mode.ConnectMode;
import com.raltetix.rs.engine.session.core.ConnectionManager;
import com.raltetix.rs.service.AgentService;
import com.raltetix.rs.service.SupportService;
import com.raltetix.rs.util.AppUtil;
import com.raltetix.rs.util.Logger;

import java.util.Locale;

/**
 * One onClick listener serves every keypad button and the Connect button; it tells them apart by
 * view id.
 */
public class ManualConnActivity extends RCAbstractActivity implements View.OnClickListener {
	/**
	 * Static so the static usesM3Server can read it; it is set in onCreate, so that method needs
	 * an onCreate to have run first.
	 */
	private static Locale locale;
	private Resources resources;
	/**
	 * Taken from ConnectionManager.getInstance(null) in onCreate; when that is null the activity
	 * finishes. It is handed out by getConnector and dropped in onDestroy.
	 */
	private ConnectionManager agentSession;

	private EditText accessCodeInput;
	
	private ProgressBar progressBar;
	private MenuItem settingItem;
	private MenuItem aboutItem;
	
	/**
	 * Self-reference, assigned in onCreate.
	 */
	ManualConnActivity activity;
	/**
	 * Exists only between onAgreeDialogShown, which creates it, and onAgreeDialogClosed, which
	 * releases it and sets it back to null.
	 */
	SoundPool soundPool;
	/**
	 * Sample id returned by soundPool.load; onAgreeDialogClosed unloads it.
	 */
	int soundId;
	/**
	 * Stream that onAgreeDialogClosed stops.
	 */
	int streamId;
	
	/**
	 * onBackPressed also reads this flag: while an attempt is running (false), Back only moves the
	 * task to the background instead of leaving the screen.
	 */
	boolean connectEnabled = true;
	/**
	 * Six digits plus the separating space. appendDigit installs a LengthFilter of this size, and
	 * only the value 7 turns on the space insertion.
	 */
	private int maxCodeLength = 7;
	private String accessCode;
	
	/**
	 * Receives what 1 or 0 from postProgress and onConnected, and is passed to
	 * AppUtil.startAutoConnect.
	 */
	private Handler progressHandler = new ManualConnHandler(this);
	Handler statusHandler = new AccessCodeClearHandler(this);
	/**
	 * Public so outside code can post to it. checkServiceReady sends it a Message whose obj is an
	 * error text, and it is passed to AppUtil.connect and AppUtil.startAutoConnect.
	 */
	public Handler connectHandler = new MessageDialogHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the tag is already in place when the base class's onCreate
		// runs.
		setLogTag("ManualConnActivity");
		super.onCreate(savedInstanceState);
		Logger.debug(logTag, "onCreate");
		activity = this;
		resources = getResources();
		// Registers this instance as AppUtil's current activity; onNewIntent registers it again
		// when the instance is reused.
		AppUtil.currentActivity = this;
		locale = resources.getConfiguration().locale;

		// The keypad layout wires twelve ImageButtons; the plain layout wires only the Connect
		// button.
		if (AppConfig.useKeypad) {
			setContentView(R.layout.manualconnkb);
			// ALT_FOCUSABLE_IM on a focusable window stops it from working with the input method,
			// so the soft keyboard does not cover the on-screen keypad.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, 
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			
			accessCodeInput = (EditText) findViewById(R.id.accesscode);
			
			// The keypad container is forced visible in code, whatever visibility the layout
			// declares.
			RelativeLayout keyContainer = (RelativeLayout) findViewById(R.id.onclickNumberboard);
			keyContainer.setVisibility(View.VISIBLE);
			((ImageButton)findViewById(R.id.num00)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.num1)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.num2)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.num3)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.num4)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.num5)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.num6)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.num7)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.num8)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.num9)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.backspacekey)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.okkey)).setOnClickListener(this);
			
		} else {
			setContentView(R.layout.manualconn);
			Button connectButton = (Button) findViewById(R.id.connect);
			connectButton.setOnClickListener(this);
		}

		// The field exists in both layouts. In keypad mode appendDigit replaces this six-character
		// filter with one of maxCodeLength, so the space fits.
		EditText et = (EditText) findViewById(R.id.accesscode);
		et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });

		progressBar = (ProgressBar) findViewById(R.id.progcircle);
		// Notification id 2 reopens this activity when tapped. It is posted before the session
		// check below.
		showConnectNotification();
		
		
		// Without an existing session the screen closes at once; the return skips any further
		// setup.
		agentSession = ConnectionManager.getInstance(null);
		if(agentSession == null) {
			finish();
			return;
		}
	}
	
	
	/**
	 * Repeats the view setup of onCreate without the log tag and self-reference. Calling
	 * setContentView again replaces every view reference fetched earlier, so fields such as
	 * accessCodeInput and progressBar are re-read here.
	 */
	private void initViews() {
		resources = getResources();
		AppUtil.currentActivity = this;
		locale = resources.getConfiguration().locale;

		if (AppConfig.useKeypad) {
			setContentView(R.layout.manualconnkb);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, 
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			
			accessCodeInput = (EditText) findViewById(R.id.accesscode);
			
			RelativeLayout keyContainer = (RelativeLayout) findViewById(R.id.onclickNumberboard);
			keyContainer.setVisibility(View.VISIBLE);
			((ImageButton)findViewById(R.id.num00)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.num1)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.num2)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.num3)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.num4)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.num5)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.num6)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.num7)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.num8)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.num9)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.backspacekey)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.okkey)).setOnClickListener(this);
			
		} else {
			setContentView(R.layout.manualconn);
			Button connectButton = (Button) findViewById(R.id.connect);
			connectButton.setOnClickListener(this);
		}

		EditText et = (EditText) findViewById(R.id.accesscode);
		et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });

		progressBar = (ProgressBar) findViewById(R.id.progcircle);
		showConnectNotification();
		
		
		agentSession = ConnectionManager.getInstance(null);
		if(agentSession == null) {
			finish();
			return;
		}
	}
	
	
	@Override
	protected void onResume() {
		Logger.debug(logTag, "onResume");
		super.onResume();
		
		// Once connected, returning to this screen sends a "useraction" request to AgentService
		// instead of offering code entry again.
		if(ConnectionManager.connected) {
			Intent agentIntent = new Intent(this, AgentService.class);
			agentIntent.putExtra("type", "useraction");
			agentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(agentIntent);
		}
		else {
			
			// Not connected: focus goes to the code field so input lands there.
			EditText et = (EditText)findViewById(R.id.accesscode);
			et.requestFocus();
		}
		
	}
	

	/**
	 * Reloads the description and, in plain mode, the button label from string resources;
	 * onNewIntent does the same steps inline.
	 */
	private void updateDescription() {
		TextView desc = (TextView) findViewById(R.id.desc);
		desc.setText(AppUtil.getString(R.string.manual_desc));
		
		if (!AppConfig.useKeypad) {
			Button connectButton = (Button) findViewById(R.id.connect);
			connectButton.setText(AppUtil.getString(R.string.manual_connect));
		}
	}

	
	/**
	 * Keypad wiring without the layout or window-flag steps; it needs the keypad layout, because
	 * under the plain layout these lookups return null.
	 */
	private void setupNumberKeys() {
		accessCodeInput = (EditText) findViewById(R.id.accesscode);
		
		RelativeLayout keyContainer = (RelativeLayout) findViewById(R.id.onclickNumberboard);
		keyContainer.setVisibility(View.VISIBLE);
		((ImageButton)findViewById(R.id.num00)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.num1)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.num2)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.num3)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.num4)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.num5)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.num6)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.num7)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.num8)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.num9)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.backspacekey)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.okkey)).setOnClickListener(this);
		
	}
	
	
	/**
	 * Wires only the listeners and assumes the keypad layout is already set.
	 */
	private void setNumberKeyListeners() {
		((ImageButton)findViewById(R.id.num00)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.num1)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.num2)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.num3)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.num4)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.num5)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.num6)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.num7)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.num8)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.num9)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.backspacekey)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.okkey)).setOnClickListener(this);
	}

	
	public final void connect() {	
		// connectEnabled blocks a second attempt while one runs. It stays false until the attempt
		// ends (onConnectFinished), and this method restores it on a bad length. When
		// checkServiceReady fails, the flag is left as it was.
		if (checkServiceReady() && connectEnabled) {
			connectEnabled = false;
			EditText et = (EditText) findViewById(R.id.accesscode);
			// Removes the space that appendDigit inserts, and any other whitespace. For example,
			// "123 456" becomes "123456" and passes, while "12 34" becomes "1234" and shows the
			// length toast.
			accessCode = et.getText().toString().replaceAll("\\p{Space}", "");
			
			if (accessCode.length() != 6) {
				AppUtil.showToast(AppUtil.getString(R.string.manual_codelength));
				connectEnabled = true;
				return;
			} else {
				// A what-0 message goes to progressHandler before the connection is handed off;
				// the callback and connectHandler report the outcome later.
				postProgress(false);
				AppUtil.connect(this, ConnectMode.MODE_CODE,
						accessCode, new ManualConnCallback(this), connectHandler);
			}
		}
	}

	
	@Override
	public void onClick(View v) {
		
		// Separate ifs, not else-if; each id matches at most one branch. Key num00 appends a
		// single "0".
		if (v.getId() == R.id.num00) {
			appendDigit("0");
		}
		
		if (v.getId() == R.id.num1) {
			appendDigit("1");
		}
		
		if (v.getId() == R.id.num2) {
			appendDigit("2");
		}
		
		if (v.getId() == R.id.num3) {
			appendDigit("3");
		}
		
		if (v.getId() == R.id.num4) {
			appendDigit("4");
		}
		
		if (v.getId() == R.id.num5) {
			appendDigit("5");
		}
		
		if (v.getId() == R.id.num6) {
			appendDigit("6");
		}
		
		if (v.getId() == R.id.num7) {
			appendDigit("7");
		}
		
		if (v.getId() == R.id.num8) {
			appendDigit("8");
		}
		
		if (v.getId() == R.id.num9) {
			appendDigit("9");
		}
		
		if (v.getId() == R.id.okkey) {
			connect();
		}
		
		// Deletes the character just before the cursor.
		if (v.getId() == R.id.backspacekey) {
			if (this.accessCodeInput != null) {
				int lastChar = this.accessCodeInput.getSelectionStart();
				// At position 0 there is nothing before the cursor, so the press does nothing.
				if (lastChar > 0) {
					final String s = accessCodeInput.getText().toString();
					final String oldSubstring = s.substring(0, lastChar - 1);
					final String afterSelect = s.substring(lastChar);
					
					String newText = oldSubstring + afterSelect;
					this.accessCodeInput.setText(newText);
					// clampSelection keeps the cursor within the new, shorter text.
					this.accessCodeInput.setSelection(this.clampSelection(lastChar - 1));
					
					// Example: "123 4" with the cursor at 5 becomes "123 ". Stripping whitespace
					// gives "123", and clampSelection(4) puts the cursor at 3.
					if (lastChar == 5) {
						// remove space, if it exists
						EditText et = (EditText) findViewById(R.id.accesscode);
			
						et.setText(et.getText().toString().replaceAll("\\p{Space}", ""));
						et.setSelection(this.clampSelection(lastChar - 1));
					}
				}
			}
		}
		
		// Plain-layout button; in keypad mode the ok key leads to the same connect().
		if (v.getId() == R.id.connect) {
			connect();
		}
	}
	
	
	/**
	 * Inserts the digit at the cursor and, when maxCodeLength is 7, rebuilds the text as three
	 * digits, a space, then the rest.
	 */
	private void appendDigit(String num) {
		
		if (this.accessCodeInput != null) {
			int i = this.accessCodeInput.getSelectionStart();
			String s = this.accessCodeInput.getText().toString();
			
			// The text is split at the cursor, so digits can be inserted mid-code, not only
			// appended.
			String oldSubstring = s.substring(0, i);
			String afterSelect = s.substring(i);
			
			String modifiedText = oldSubstring + num + afterSelect;
			this.accessCodeInput.setText(modifiedText);
			this.accessCodeInput.setSelection(this.clampSelection(i + 1));
			// The filter is installed after the first setText. Under the earlier six-character
			// filter from onCreate, the seventh character (digits plus space) would be cut.
			this.accessCodeInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxCodeLength) });
			
			// Trace: "12" with the cursor at 2, press 3, gives "123", which is rebuilt as "123 "
			// with the cursor at 3. Pressing 4 at cursor 3 gives "1234 ", stripped to "1234" and
			// rebuilt as "123 4", and since i is 3 the cursor jumps to 5, past the space.
			if (this.maxCodeLength == 7) {
				// add space after third character
				if (this.accessCodeInput.length() >= 3) {
					final String accessCode = this.accessCodeInput.getText().toString().replaceAll("\\p{Space}", "");
					// The split is on the whitespace-stripped text, so a space left in the wrong
					// place by earlier edits is moved back after the third digit.
					String firstPart = accessCode.substring(0, 3 );
					String secondPart = accessCode.substring(3);
					
					this.accessCodeInput.setText(firstPart + " " + secondPart);
					
					// The cursor sat just before the new space, so it moves past both the digit
					// and the space.
					if (i == 3) {
						this.accessCodeInput.setSelection(this.clampSelection(i + 2));
					}
					else {
						this.accessCodeInput.setSelection(this.clampSelection(i + 1));
					}
				}
			}
			else {
				// With any other limit the text stays as inserted, with no separator.
				this.accessCodeInput.setText(modifiedText);
				this.accessCodeInput.setSelection(this.clampSelection(i + 1));
			}
		}
	}
	

	/**
	 * The same deletion and position-5 space removal as the backspace branch in onClick.
	 */
	private void deleteDigit() {
		if (this.accessCodeInput != null) {
			
			int i = this.accessCodeInput.getSelectionStart();
			
			if (i > 0) {
			
				String s = this.accessCodeInput.getText().toString();
				
				String oldSubstring = s.substring(0, i - 1);
				String afterSelect = s.substring(i);
				
				String modifiedText = oldSubstring + afterSelect;
				this.accessCodeInput.setText(modifiedText);
				this.accessCodeInput.setSelection(this.clampSelection(i - 1));
				
				if (i == 5) {
					// remove space, if it exists
					EditText et = (EditText) findViewById(R.id.accesscode);
		
					et.setText(et.getText().toString().replaceAll("\\p{Space}", ""));
					et.setSelection(this.clampSelection(i - 1));
				}
			}
		}
	}
	
	
	// set max code length
	private void setMaxCodeLength(int length) {
		this.maxCodeLength = length;
	}
	
	
	/**
	 * Caps a cursor position at the current text length and returns 0 when the field is missing.
	 * Example: 5 on "123" gives 3. Values at or below the length pass through unchanged.
	 */
	private int clampSelection(int selection) {
		
		int result = 0;
		if(this.accessCodeInput == null) return result;
		
		int text_length = accessCodeInput.getText().toString().length();
		if (selection > text_length) {
			selection = text_length;
		}
		
		result = selection;
		
		return result;
	}
	
	
	/**
	 * Maps true to message 1 and false to message 0 on progressHandler.
	 */
	public final void postProgress(boolean postProgress) {
		if (postProgress)
			progressHandler.sendEmptyMessage(1);
		else
			progressHandler.sendEmptyMessage(0);
	}
	
	
	/**
	 * Toggles all twelve keypad buttons; it needs the keypad layout.
	 */
	final void setConnectButtonEnabled(boolean enabled) {
		((ImageButton)findViewById(R.id.num00)).setEnabled(enabled);
		((ImageButton)findViewById(R.id.num1)).setEnabled(enabled);
		((ImageButton)findViewById(R.id.num2)).setEnabled(enabled);
		((ImageButton)findViewById(R.id.num3)).setEnabled(enabled);
		((ImageButton)findViewById(R.id.num4)).setEnabled(enabled);
		((ImageButton)findViewById(R.id.num5)).setEnabled(enabled);
		((ImageButton)findViewById(R.id.num6)).setEnabled(enabled);
		((ImageButton)findViewById(R.id.num7)).setEnabled(enabled);
		((ImageButton)findViewById(R.id.num8)).setEnabled(enabled);
		((ImageButton)findViewById(R.id.num9)).setEnabled(enabled);
		((ImageButton)findViewById(R.id.backspacekey)).setEnabled(enabled);
		((ImageButton)findViewById(R.id.okkey)).setEnabled(enabled);
	}
	
	
	/**
	 * INVISIBLE keeps the bar's layout space. onPrepareOptionsMenu checks isShown to hide the menu
	 * while the bar is visible.
	 */
	public final void showProgress(boolean visible) {
		if (visible)
			progressBar.setVisibility(ProgressBar.VISIBLE);		
		else
			progressBar.setVisibility(ProgressBar.INVISIBLE);
		
	}	
	

	private void showConnectNotification() {
		showNotification(R.string.statusbar_connect, R.string.statusbar_service_connect, R.drawable.upbaricon, ManualConnActivity.class, 2);
	}
	

	/**
	 * Posts the same notifications as showLockStatus.
	 */
	private void showLockNotification() {
		
		// connection status notification
		showNotification(R.string.statusbar_connect, R.string.statusbar_service_connect, R.drawable.upbaricon, UserActionActivity.class, 2);
		
		// screen lock notification, if it is allowed
		ConnectionManager session = ConnectionManager.getInstance(null);
		// The lock entry appears when the session reports screen lock as available or AppUtil
		// reports lock as enabled.
		if (session != null && (session.isScreenLockAvailable() || AppUtil.isLockEnabled())) {
			showNotification(R.string.screenlock_lock, R.string.screenlock_lock_desc, R.drawable.blind, ScreenLockFunction.class, 1);
		}
		
	}

	
	/**
	 * Like showLockStatus, but slot 1 opens ScreenUnlockFunction instead of ScreenLockFunction.
	 */
	public final void showUnlockNotification() {

		// connection status notification
		showNotification(R.string.statusbar_connect, R.string.statusbar_service_connect, R.drawable.upbaricon, UserActionActivity.class, 2);
		
		// screen unlock notification, if it is allowed
		ConnectionManager session = ConnectionManager.getInstance(null);
		if (session != null && (session.isScreenLockAvailable() || AppUtil.isLockEnabled())) {
			showNotification(R.string.screenlock_unlock, R.string.screenlock_unlock_desc, R.drawable.blind, ScreenUnlockFunction.class, 1);
		}
	}
	
	
	public final void showLockStatus() {
		
		// connection status notification
		showNotification(R.string.statusbar_connect, R.string.statusbar_service_connect, R.drawable.upbaricon, UserActionActivity.class, 2);
		
		// screen lock notification, if it is allowed
		ConnectionManager session = ConnectionManager.getInstance(null);
		if (session != null && (session.isScreenLockAvailable() || AppUtil.isLockEnabled())) {
			showNotification(R.string.screenlock_lock, R.string.screenlock_lock_desc, R.drawable.blind, ScreenLockFunction.class, 1);
		}
		
	}
	
	
	/**
	 * Posts an ongoing, non-clearable notification whose tap opens actClass. Slot id 2 is used for
	 * connection status and id 1 for the lock/unlock entry; posting again with an id replaces what
	 * was there.
	 */
	@SuppressWarnings("deprecation")
	private void showNotification(int message, int details, int iconId, Class<?> actClass, int id) {
		// Uses the deprecated pre-builder API; the ticker shows the app name and the timestamp is
		// the current time.
		Notification nf = new Notification(iconId, resources.getString(R.string.common_app_name), System.currentTimeMillis());
		// Together with FLAG_ONGOING_EVENT, this keeps the entry from being dismissed by
		// clear-all.
		nf.flags |= Notification.FLAG_NO_CLEAR;
		nf.flags |= Notification.FLAG_ONGOING_EVENT;

		// Request code 0 and flags 0, so a PendingIntent for the same activity class is shared
		// between postings.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, actClass), 0);
		nf.setLatestEventInfo(getApplicationContext(), resources.getText(message), resources.getText(details), contentIntent);
		
		NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, nf);	
        
        // Only the lock or unlock entry is kept in AgentState.notification.
        if (id == 1) {
			AgentState.notification = nf;
		}
	}
	

	/**
	 * Sends progress message 1, switches notification slot 2 to open UserActionActivity, adds the
	 * lock entry when allowed, then hides the status bar and moves to the background before
	 * starting SupportService.
	 */
	public final void onConnected() {
		progressHandler.sendEmptyMessage(1);
		
		// connection status notification
		showNotification(R.string.statusbar_connect, R.string.statusbar_service_connect, R.drawable.upbaricon, UserActionActivity.class, 2);
		
		// screen lock notification, if it is allowed
		ConnectionManager session = ConnectionManager.getInstance(null);
		if (session != null && (session.isScreenLockAvailable() || AppUtil.isLockEnabled())) {
			showNotification(R.string.screenlock_lock, R.string.screenlock_lock_desc, R.drawable.blind,ScreenLockFunction.class, 1);
		}
			
		hideStatusBar();
		moveToBackground();
		
		// closePage stops this service again.
		Intent serviceIntent = new Intent(this, SupportService.class);
		startService(serviceIntent);
	}
	
	
	private void hideStatusBar() {
		AppUtil.hideStatusBar(this);
	}


	public final void closePage() {
		Logger.debug(logTag, "closePage");
		stopService(new Intent(this, SupportService.class));
	}
	

	/**
	 * Asks AgentService to handle "close"; other calls in this activity send "useraction".
	 */
	private void sendCloseAction() {
		Intent agentIntent = new Intent(this, AgentService.class);
		agentIntent.putExtra("type", "close");
		agentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(agentIntent);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 1 and 2 in group 0 are the cases handled in onOptionsItemSelected, and
		// onPrepareOptionsMenu toggles group 0 as a whole.
		settingItem = menu.add(0, 1, 0, R.string.menu_setting);
		settingItem.setIcon(R.drawable.setting);
		
		aboutItem = menu.add(0, 2, 0, R.string.menu_about);
		aboutItem.setIcon(R.drawable.about);
		
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			// The shared AutoConnActivity.settingOpened flag is raised before either screen
			// starts.
			AutoConnActivity.settingOpened = true;
			Intent settingIntent = new Intent(this, SettingActivity.class);
			startActivity(settingIntent);
			break;
		case 2:
			AutoConnActivity.settingOpened = true;
			Intent aboutIntent = new Intent(this, AboutActivity.class);
			startActivity(aboutIntent);
			break;

		default:
			break;
		}
		return true;
	}

	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// While the progress bar is showing, the whole menu is hidden; otherwise the titles are
		// reloaded from resources.
		if (progressBar.isShown()) {
			menu.setGroupVisible(0, false);
		} else {
			menu.setGroupVisible(0, true);
			settingItem.setTitle(R.string.menu_setting);
			aboutItem.setTitle(R.string.menu_about);
		}

		// In help mode Settings stays hidden even when the rest of the group is visible.
		if(AgentState.helpMode) {
			settingItem.setVisible(false);
		}
		return true;
	}
	
	
	@Override
	public void onBackPressed() {
		Logger.debug(logTag, "onBackPressed");
		// Back leaves only when not connected and no attempt is running; otherwise the activity
		// stays alive and moves to the background.
		if (!ConnectionManager.connected && connectEnabled) {
			// Build.VERSION.SDK is the API level as a string. Below FROYO the whole package is
			// restarted; from FROYO on, control returns to AutoConnActivity.
			if (Integer.parseInt(android.os.Build.VERSION.SDK) < android.os.Build.VERSION_CODES.FROYO) {
				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				am.restartPackage(getPackageName());
			} else {
				// CLEAR_TOP with SINGLE_TOP reuses an AutoConnActivity already in the task and
				// finishes the activities above it. The returnToAutoConn flag is set before the
				// start.
				AgentState.returnToAutoConn = true;
				Intent homeIntent = new Intent(this, AutoConnActivity.class);
				homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(homeIntent);
			}
			finish();
		} else {
			moveToBackground();
		}
	}


	/**
	 * Starts the automatic connection with this screen's progress and message handlers.
	 */
	public final void onNewIntentHandler() {
		AppUtil.startAutoConnect(this, progressHandler, connectHandler);
	}
	
	
	private void cleanup() {
		AppUtil.stopServices(this);
	}
	
	
	/**
	 * The same version-dependent return as in onBackPressed, except that it does not finish this
	 * activity.
	 */
	private void restartApp(Context ctx) {
		if (Integer.parseInt(android.os.Build.VERSION.SDK) < android.os.Build.VERSION_CODES.FROYO) {
			ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			am.restartPackage(getPackageName());
		} else {
			AgentState.returnToAutoConn = true;
			Intent homeIntent = new Intent(this, AutoConnActivity.class);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(homeIntent);
		}
	}
	
	
	@Override
	public void onNewIntent(Intent intent) {
		Logger.debug(logTag, "onNewIntent");
	
		// The reused instance reloads its strings, the same steps as updateDescription.
		TextView desc = (TextView) findViewById(R.id.desc);
		desc.setText(AppUtil.getString(R.string.manual_desc));
		
		if (!AppConfig.useKeypad) {
			Button connectButton = (Button) findViewById(R.id.connect);
			connectButton.setText(AppUtil.getString(R.string.manual_connect));
		}
		
	
		AppUtil.currentActivity = this;
		
		// A reused, connected instance shows the entry that matches AgentState.userActionMode,
		// offering unlock when locked and lock otherwise; when not connected the entry
		// notification returns.
		if(ConnectionManager.connected) {
			if(AgentState.userActionMode) {
				showUnlockNotification();
			}
			else {
				showLockStatus();
			}
			
			Intent agentIntent = new Intent(this, AgentService.class);
			agentIntent.putExtra("type", "useraction");
			agentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(agentIntent);
		}
		else {
			showConnectNotification();
		}
	}
	
	

	/**
	 * Returns false and posts the message for error code 20003 to connectHandler when AppUtil
	 * reports no network; otherwise it returns true without side effects.
	 */
	private boolean checkServiceReady() {
		boolean result = true;
		
		if (!AppUtil.isNetworkAvailable()) {
			// the exception supplies the localized error message
			try {
				// The ErrorCodes object is thrown and caught at once so its getMessage text can be
				// reused for the dialog.
				throw new ErrorCodes(this, 20003, null);
			} catch (ErrorCodes rce) {
				// An obtained Message has what 0 unless set; only obj carries the text.
				Message msg = Message.obtain();
				msg.obj = rce.getMessage();
				connectHandler.sendMessage(msg);
				result = false;
			}
		}
		
		return result;
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// A long press of Menu is consumed, so it does nothing.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean result;
		switch(keyCode) {
			// A long press of Back is consumed; a short press still reaches onBackPressed.
			case KeyEvent.KEYCODE_BACK:
				Logger.debug(logTag, "onKeyLongPress");
				return true;
				
		default:
			result = super.onKeyLongPress(keyCode, event);
		}
		return result;
	}
	
	
	/**
	 * Returns true only when AppConfig.serverAddress equals the one listed address and the locale
	 * either exactly equals one of twelve listed tags or contains one of eight language prefixes.
	 * Example: "en_US" returns true and "en_IN" returns false with that server; "sv_SE" returns
	 * true through the "sv_" substring.
	 */
	static public boolean usesM3Server() {
		String currentLocale = locale.toString();
		String currentServer = AppConfig.serverAddress;
		// Logs under its own tag, not logTag, because the method is static.
		Logger.debug("isM3Agree", "Locale : " + locale + "Server : " + currentServer);
		
		return (currentLocale.equals("fr_FR") && currentServer.equals("global.relay.example")) ||
			   (currentLocale.equals("ru_RU") && currentServer.equals("global.relay.example")) ||
			   (currentLocale.equals("de_DE") && currentServer.equals("global.relay.example")) ||
			   (currentLocale.equals("en_GB") && currentServer.equals("global.relay.example")) ||
			   (currentLocale.equals("en_US") && currentServer.equals("global.relay.example")) ||
			   (currentLocale.equals("pt_BR") && currentServer.equals("global.relay.example")) ||
			   (currentLocale.equals("en_AU") && currentServer.equals("global.relay.example")) ||
			   (currentLocale.equals("en_CA") && currentServer.equals("global.relay.example")) ||
			   (currentLocale.equals("fr_CA") && currentServer.equals("global.relay.example")) ||
			   (currentLocale.equals("nb_NO") && currentServer.equals("global.relay.example")) ||
			   (currentLocale.equals("nn_NO") && currentServer.equals("global.relay.example")) ||
			   (currentLocale.equals("pl_PL") && currentServer.equals("global.relay.example")) ||
			   (currentLocale.contains("tr_") && currentServer.equals("global.relay.example")) || // Turkish
			   (currentLocale.contains("ar_") && currentServer.equals("global.relay.example")) || // Arabic
			   (currentLocale.contains("is_") && currentServer.equals("global.relay.example")) || // Icelandic
			   (currentLocale.contains("sv_") && currentServer.equals("global.relay.example")) || // Swedish
			   (currentLocale.contains("da_") && currentServer.equals("global.relay.example")) || // Danish
			   (currentLocale.contains("no_") && currentServer.equals("global.relay.example")) || // Norwegian
			   (currentLocale.contains("fi_") && currentServer.equals("global.relay.example")) || // Finnish
			   (currentLocale.contains("th_") && currentServer.equals("global.relay.example")); // Thai
	}


	/** Loads the connection sound into a new SoundPool. */
	final void onAgreeDialogShown() {
		Logger.debug(logTag, "start sound");
		// At most one stream at a time, played on the ring stream; source quality 0.
		soundPool =  new SoundPool(1, AudioManager.STREAM_RING, 0);
		soundPool.setOnLoadCompleteListener(new SoundLoadListener(this));
		// load runs asynchronously; SoundLoadListener is told when the sample is ready.
		soundId = soundPool.load(this, R.raw.sedna, 1);	
	}


	/**
	 * Needs a prior onAgreeDialogShown, since soundPool is null both before it and after this
	 * method.
	 */
	final void onAgreeDialogClosed() {
		soundPool.stop(streamId);
		soundPool.unload(soundId);
		soundPool.release();
		soundPool = null;
		Logger.debug(logTag, "stop sound");
	}


	/**
	 * May be null after onDestroy or when onCreate found no session.
	 */
	final ConnectionManager getConnector() {
		return agentSession;
	}


	/** The attempt has ended, so connect() may start another. */
	final void onConnectFinished() {
		connectEnabled = true;
	}


	@Override
	protected void onDestroy() {
		// Drops the session reference so the destroyed activity no longer holds it.
		super.onDestroy();
		
		if (agentSession !=  null) {
			agentSession = null;
		}
	}
	
}
