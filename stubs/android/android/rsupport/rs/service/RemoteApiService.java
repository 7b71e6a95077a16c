/*
 * Stand-in for the device's remote API service, a part of the phone's system outside this app: it
 * logs the state codes that the agent reports and keeps them, so a run or a test can read them.
 */
package android.rsupport.rs.service;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RemoteApiService {
    /** Every code reported, in order. */
    public static final List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());

    public static void notifyState(int code) {
        Log.i("RemoteApiService", "state " + code);
        codes.add(code);
    }
}
