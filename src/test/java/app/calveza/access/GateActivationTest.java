/*
 * Drives GateActivity against the AccessStub handlers. The stored token is refused first, and then
 * a typed code is sent. The button is disabled while that request runs, and the refusal text turns
 * the button back on without opening any activity.
 */
package app.calveza.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AccessStub;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GateActivationTest {
    /**
     * Waits up to 600 rounds of 25 ms for the status to start with the prefix. Each round idles
     * the main looper, since the reply is posted there. The final assertion's message is the last
     * status seen.
     */
    private static void await(GateActivity gate, String prefix) throws InterruptedException {
        for (int i = 0; i < 600 && !gate.status.getText().toString().startsWith(prefix); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(gate.status.getText().toString(), gate.status.getText().toString().startsWith(prefix));
    }

    @Test
    public void aTypedCodeIsSentAndTheRefusalShown() throws Exception {
        StubServer.start();
        AccessStub.register();
        GateActivity gate = Robolectric.buildActivity(GateActivity.class).setup().get();
        // The stored token is checked first; the stand-in refuses it.
        await(gate, "Thiết bị chưa được kích hoạt");
        gate.code.setText("ABC-123");
        gate.activate.performClick();
        // Checked right after the click and before any idling, so the button is disabled
        // synchronously on click.
        assertFalse(gate.activate.isEnabled());
        await(gate, "Mã kích hoạt \"ABC-123\" không được chấp nhận");
        assertTrue(gate.activate.isEnabled());
        assertFalse(Access.valid());
        assertEquals(null, shadowOf(gate).getNextStartedActivity());
    }
}
