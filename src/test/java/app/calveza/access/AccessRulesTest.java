/*
 * Tests three parts of Access and ExpiryInfo: Access's check of a server reply, its retry schedule
 * after transient failures, and ExpiryInfo's texts drawn from stored preferences. The grant helper
 * stores a granted reply whose expiry lies a chosen number of seconds after its serverTime, which
 * sets how long access lasts. retryTransient then places Access.nextCheckAt on the elapsedRealtime
 * clock.
 */
package app.calveza.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccessRulesTest {
    @Test
    public void onlyRealJsonBooleansMakeAValidReply() throws Exception {
        // A reply with all three flags as JSON booleans is valid, even when ok is false.
        assertTrue(Access.protocolValid(new JSONObject("{\"ok\":false,\"updateRequired\":false,\"activationRequired\":true}")));
        // The string "true" does not count as a boolean, and a reply without activationRequired
        // fails too.
        assertFalse(Access.protocolValid(new JSONObject("{\"ok\":\"true\",\"updateRequired\":false,\"activationRequired\":true}")));
        assertFalse(Access.protocolValid(new JSONObject("{\"ok\":true,\"updateRequired\":false}")));
    }

    private static void grant(long seconds) throws Exception {
        // expires minus serverTime gives the length of access, so grant(3600) leaves one hour.
        Access.grant(RuntimeEnvironment.getApplication(), new JSONObject().put("ok", true).put("updateRequired", false)
                .put("activationRequired", false).put("expires", 1000 + seconds).put("serverTime", 1000));
    }

    @Test
    public void transientFailuresBackOffUpToTheDeadlineThenGate() throws Exception {
        grant(3600);
        // Successive retries wait 30, 60, 120 and then 300 s, and stay at 300 s after that. Each
        // delay is read as nextCheckAt minus the current elapsed time, which does not move between
        // the call and the check.
        for (long delay : new long[] {30000, 60000, 120000, 300000, 300000}) {
            Access.retryTransient(null);
            assertEquals(delay, Access.nextCheckAt - SystemClock.elapsedRealtime());
        }
        // 45 s of access left: the second retry (60 s) is due at the deadline instead.
        grant(45);
        // A new grant restarts the sequence, so the first retry is 30 s again.
        Access.retryTransient(null);
        assertEquals(30000, Access.nextCheckAt - SystemClock.elapsedRealtime());
        Access.retryTransient(null);
        // The 60 s step would pass the 45 s deadline, so the check is set exactly at the deadline.
        assertEquals(45000, Access.nextCheckAt - SystemClock.elapsedRealtime());
        // Expired: the activity is sent to the gate.
        Access.deny();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // Once access is denied, a call with a non-null activity starts GateActivity. The earlier
        // calls pass null because no activity exists yet.
        Access.retryTransient(activity);
        assertEquals(GateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theExpiryPanelShowsThePlanAndTheDate() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        LinearLayout root = new LinearLayout(activity);
        TextView status = new TextView(activity);
        // ExpiryInfo finds its two views by these tags, so a layout of two tagged TextViews is
        // enough.
        status.setTag("activation_status_title");
        TextView expiry = new TextView(activity);
        expiry.setTag("activation_expiry");
        root.addView(status);
        root.addView(expiry);
        activity.setContentView(root);
        // This is the preferences file ExpiryInfo reads. commit writes synchronously, so each
        // later show call sees the change.
        android.content.SharedPreferences preferences = activity.getSharedPreferences("tv_access", Context.MODE_PRIVATE);
        ExpiryInfo.show(activity);
        // With nothing stored, both views show the texts for waiting on a sync.
        assertEquals("Bạn đang sử dụng : Đang đồng bộ", status.getText().toString());
        assertEquals("Đang chờ đồng bộ hạn sử dụng", expiry.getText().toString());
        // activation_expires holds epoch seconds, which are shown formatted in GMT+7.
        preferences.edit().putString("activation_mode", "vip").putLong("activation_expires", 1700000000L).commit();
        ExpiryInfo.show(activity);
        assertEquals("Bạn đang sử dụng : mã VIP", status.getText().toString());
        assertEquals("Hết hạn: 15/11/2023 05:13 (GMT+7)", expiry.getText().toString());
        // Changing only the mode changes the plan label; the stored expiry stays in place.
        preferences.edit().putString("activation_mode", "standard").commit();
        ExpiryInfo.show(activity);
        assertEquals("Bạn đang sử dụng : mã thường", status.getText().toString());
        // In free mode the expiry line says that no code is required, even though an expiry is
        // still stored.
        preferences.edit().putString("activation_mode", "free").commit();
        ExpiryInfo.show(activity);
        assertEquals("Bạn đang sử dụng : Free", status.getText().toString());
        assertEquals("Chế độ không yêu cầu mã kích hoạt", expiry.getText().toString());
    }
}
