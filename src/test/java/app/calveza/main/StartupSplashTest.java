/*
 * Checks where the app's launch lands. start() first asserts that the application object, the
 * first security provider and the HTTP client builder are ready before any screen exists. It then
 * builds SplashActivity and returns the intent the splash started. With no stored access the
 * splash leads to GateActivity. After Access.grant with a valid response it leads to
 * PlaylistActivity.
 */
package app.calveza.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.calveza.access.Access;
import app.calveza.access.GateActivity;

import http.HttpClientHolder;

import java.security.Security;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupSplashTest {
    /** The app's start: App.onCreate, then the splash leaves itself for the next screen in onCreate. */
    private Intent start() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // The provider is checked at index 0, so Conscrypt must be installed ahead of the platform
        // providers, not merely present.
        assertEquals("Conscrypt", Security.getProviders()[0].getName());
        assertTrue(HttpClientHolder.builder != null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertTrue(splash.isFinishing());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void withoutAccessTheSplashOpensTheGate() {
        assertEquals(GateActivity.class.getName(), start().getComponent().getClassName());
    }

    @Test
    public void withAccessTheSplashOpensTheHome() throws Exception {
        // Seconds since the epoch, the unit that expires and serverTime use. The grant below
        // therefore expires 60 seconds after the server time it reports.
        long now = System.currentTimeMillis() / 1000;
        Access.grant(RuntimeEnvironment.getApplication(), new JSONObject().put("ok", true)
                .put("updateRequired", false).put("activationRequired", false).put("expires", now + 60).put("serverTime", now));
        assertEquals(PlaylistActivity.class.getName(), start().getComponent().getClassName());
    }
}
