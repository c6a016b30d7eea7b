/*
 * Checks ReceiverCompat.registerReceiverCompat under Robolectric with two flag values. With flag 2
 * (the value of Context.RECEIVER_EXPORTED), a receiver gets a plain broadcast. With flag 4,
 * registration fails until the app holds its DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, and the
 * receiver then gets broadcasts sent with that permission. Both tests record the received actions
 * in one list.
 */
package app.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryReceiverCompatTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds actions in arrival order. JUnit makes a new instance for each test, so each test
     * starts with an empty list.
     */
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent.getAction());
        }
    };

    @Test
    public void registersAReceiverThatGetsItsBroadcasts() {
        ReceiverCompat.registerReceiverCompat(app, receiver, new IntentFilter("app.calveza.PING"), null, null, 2);
        app.sendBroadcast(new Intent("app.calveza.PING"));
        // Broadcasts are delivered on the main looper, so it must be idled first; otherwise the
        // list is still empty at the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("app.calveza.PING"), received);
    }

    @Test
    public void aNotExportedReceiverNeedsTheAppPrivatePermission() {
        String permission = "app.calveza.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
        try {
            ReceiverCompat.registerReceiverCompat(app, receiver, new IntentFilter("app.calveza.PING"), null, null, 4);
            fail();
        } catch (RuntimeException refused) {
            assertEquals("Permission " + permission + " is required by your application to receive broadcasts, please add it to your manifest", refused.getMessage());
        }
        // Granting the permission lets the same registration pass; the broadcast is then sent with
        // that permission as the receiver requirement.
        shadowOf(app).grantPermissions(permission);
        ReceiverCompat.registerReceiverCompat(app, receiver, new IntentFilter("app.calveza.PING"), null, null, 4);
        app.sendBroadcast(new Intent("app.calveza.PING"), permission);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("app.calveza.PING"), received);
    }
}
