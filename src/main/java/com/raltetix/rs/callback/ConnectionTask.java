/*
 * Gets an int result back from a background request; PermissionRequester calls it off the main
 * thread.
 */
package com.raltetix.rs.callback;

/** Receives the result of a request to the server. */
public interface ConnectionTask {
    void onResult(int result);
}
