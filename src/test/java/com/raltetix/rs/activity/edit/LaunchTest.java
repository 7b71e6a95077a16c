/*
 * Checks a plain launcher start: once Connect is enabled, the SIM number from AppTestBase shows
 * with dashes, and the server has logged the update check.
 */
package com.raltetix.rs.activity.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest extends AppTestBase {
    @Test
    public void launcherOpensPhoneScreenAfterUpdateCheck() throws Exception {
        final AutoConnActivity activity = launch(null);
        waitFor(() -> activity.connectButton.isEnabled());
        assertEquals("010-1234-5678", activity.phoneNumberView.getText().toString());
        assertTrue(operator("log").contains("update 1 -> 0"));
    }
}
