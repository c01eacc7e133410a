/*
 * Launches LaunchActivity against the API server from the clean state resetApp leaves and checks
 * where the launch ends. Logged out, it stores the profile, one web server and the country, then
 * opens UserRegistActivity; with the server stopped, it opens ExceptionActivity with code 1025.
 */
package com.lorvezo.vpn;

import android.content.Intent;

import com.lorvezo.vpn.activity.ExceptionActivity;
import com.lorvezo.vpn.activity.LaunchActivity;
import com.lorvezo.vpn.activity.UserRegistActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppCase {

    @Test
    public void loggedOutLaunchReadsTheProfileAndOpensRegistration() {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        started(UserRegistActivity.class);
        assertNotNull(Settings.Variable.config.getDate("GetProfileTime"));
        assertEquals(1, Settings.Variable.sqLite.getWebServerList().size());
        // resetApp sets this flag to true, so false here shows the launch changed it.
        assertFalse(Settings.Variable.isReview);
        assertEquals("US", Settings.Variable.isoCode);
    }

    @Test
    public void launchWithTheServerDownEndsOnTheErrorScreen() {
        // Stopping the shared server and nulling it in finally makes the next test's resetApp
        // start a new one.
        server.stop();
        try {
            Robolectric.buildActivity(LaunchActivity.class).setup();
            Intent error = started(ExceptionActivity.class);
            assertEquals(1025, error.getIntExtra("ErrorCode", 0));
        } finally {
            server = null;
        }
        // The failed launch leaves no web server set.
        assertTrue(Settings.Variable.webServer == null || Settings.Variable.webServer.isEmpty());
    }
}
