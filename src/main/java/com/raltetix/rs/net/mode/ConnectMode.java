/*
 * A process-wide holder for the help-request flow, created by initialize and reached through
 * getInstance. checkCompanyStatus loads the code timeout and the input fields; requestConnection
 * sends the typed values and keeps the returned guid; checkCodeStatus polls with that guid until
 * connectCode arrives; cancelRequest withdraws the request. Each call queries the server with
 * AppUtil.currentActivity as context and returns a failure code on network errors instead of
 * throwing. resetState clears the request so that a new one can start.
 */
package com.raltetix.rs.net.mode;

import com.raltetix.rs.util.AppUtil;
import com.raltetix.rs.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The ways to connect, and the help requests of help mode. */
public final class ConnectMode {
    public static final int MODE_PHONE = 0;
    public static final int MODE_AUTO = 1;
    public static final int MODE_CODE = 2;
    /** The modes' names in the protocol. */
    public static final String[] NAMES = {"PHONE", "AUTO", "CODE"};
    private static final String TAG = "ConnectMode";
    private static ConnectMode instance;

    /** Minutes that a help request waits for its code. */
    public int codeTimeout;
    /** The pending help request. */
    public String guid;
    /** The code that the supporter issued for the request. */
    public String connectCode;
    /**
     * Parallel arrays with one entry per field; both are replaced together, and only when the
     * company is open; until then they are empty.
     */
    private String[] inputTypes = new String[0];
    private String[] requestDescriptions = new String[0];

    public static void initialize() {
        if (instance == null) {
            instance = new ConnectMode();
        }
    }

    public static void resetState() {
        // Requires initialize first; before it, instance is null.
        instance.guid = null;
        instance.connectCode = null;
    }

    public static ConnectMode getInstance() {
        return instance;
    }

    /** The company's state (100: open) and its input fields; -1 when the server can't be asked. */
    public int checkCompanyStatus(String key) {
        try {
            String[] answer = AppUtil.query(AppUtil.currentActivity, "company", "key", key);
            // A state that is not a number throws NumberFormatException, which the
            // RuntimeException catch below turns into -1.
            int state = Integer.parseInt(answer[0]);
            if (state == 100) {
                // On 100 the answer is [state, minutes, field...]; for example
                // {"100","5","PHONE|Your number"} gives codeTimeout 5 and one field of type PHONE
                // described as "Your number". A field without "|" gets an empty description, and
                // the limit of 2 keeps any later "|" inside the description.
                codeTimeout = Integer.parseInt(answer[1]);
                int count = answer.length - 2;
                inputTypes = new String[count];
                requestDescriptions = new String[count];
                for (int i = 0; i < count; i++) {
                    String[] field = answer[i + 2].split("\\|", 2);
                    inputTypes[i] = field[0];
                    requestDescriptions[i] = field.length > 1 ? field[1] : "";
                }
            }
            // Any other state is returned as is, and the earlier fields stay unchanged.
            return state;
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, e.toString());
        }
        return -1;
    }

    public int getInputCount() {
        return inputTypes.length;
    }

    public String[] getInputTypes() {
        return inputTypes;
    }

    public String[] getRequestDescriptions() {
        return requestDescriptions;
    }

    /** Sends a help request with the typed values; "100" once it is queued (guid set), else the failure code. */
    public String requestConnection(String key, String[] info) {
        List<String> params = new ArrayList<String>();
        params.add("key");
        params.add(key);
        // Each value adds its own "info" pair, so the server gets repeated info keys in input
        // order; a null info sends only the key.
        for (int i = 0; info != null && i < info.length; i++) {
            params.add("info");
            params.add(info[i]);
        }
        try {
            String[] answer = AppUtil.query(AppUtil.currentActivity, "request", params.toArray(new String[0]));
            // On 100, answer[1] is the guid that the later status checks and cancel use.
            if (answer[0].equals("100")) {
                guid = answer[1];
            }
            return answer[0];
        } catch (IOException e) {
            Logger.error(TAG, e.toString());
            // A network failure returns the no-host code as a string, the same code that
            // ErrorCodes maps to err_nohost.
            return "20002";
        }
    }

    /** 100 once the supporter accepted the request (connectCode set). */
    public int checkCodeStatus(String guid) {
        try {
            String[] answer = AppUtil.query(AppUtil.currentActivity, "code", "guid", guid);
            // When the answer is not 100, connectCode keeps whatever it held before.
            if (answer[0].equals("100")) {
                connectCode = answer[1];
            }
            return Integer.parseInt(answer[0]);
        } catch (IOException e) {
            Logger.error(TAG, e.toString());
            return -1;
        }
    }

    public int cancelRequest(String guid) {
        try {
            return Integer.parseInt(AppUtil.query(AppUtil.currentActivity, "cancel", "guid", guid)[0]);
        } catch (IOException e) {
            Logger.error(TAG, e.toString());
            return -1;
        }
    }
}
