/*
 * Checks that MeasurementManager passes each register call to the MeasurementService it wraps and
 * that the returned futures complete with the service's answers. It also checks that a null source
 * is refused when the method is called, not later through a future.
 */
package app.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.view.MotionEvent;

import attribution.MeasurementService;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryMeasurementManagerTest {
    private final MeasurementManager manager = new MeasurementManager(new MeasurementService("app.calveza"));

    @Test
    public void registerCallsRunOnTheServiceAndTheirFuturesGiveItsAnswers() throws Exception {
        // The service answers a registration with the number of sources it now holds, so the app
        // source gives 1 and the click after it gives 2. JUnit builds a new test instance, and so
        // a new service, for each test, so this count starts from zero.
        assertEquals(1, manager.registerAppSource().get(5, TimeUnit.SECONDS));
        Uri click = Uri.parse("https://ads.example/click?ad=7");
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        assertEquals(2, manager.registerSource(click, tap).get(5, TimeUnit.SECONDS));
        // The trigger shares the host ads.example with the click, while the app source's host is
        // app.calveza, so the service attributes the trigger to the click URI.
        assertEquals(click, manager.registerTrigger(Uri.parse("https://ads.example/checkout")).get(5, TimeUnit.SECONDS));
    }

    @Test
    public void aMissingArgumentIsRefusedAtTheCall() {
        try {
            manager.registerSource(null, null);
            fail();
        } catch (NullPointerException refused) {
            assertTrue(refused.getMessage(), refused.getMessage().contains("attributionSource"));
        }
    }
}
