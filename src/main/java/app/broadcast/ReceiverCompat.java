/*
 * Static helpers for registering broadcast receivers and starting foreground services from a
 * Context.
 */
package app.broadcast;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;

import androidx.core.content.ContextCompat;

public abstract class ReceiverCompat {
    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler, int flags) {
        // Not-exported with no caller permission is handled by guarding the receiver with a
        // permission named after this package; the app must declare it, or the check below throws.
        if ((flags & ContextCompat.RECEIVER_NOT_EXPORTED) != 0 && broadcastPermission == null) {
            broadcastPermission = context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
            if (ContextCompat.checkSelfPermission(context, broadcastPermission) != PackageManager.PERMISSION_GRANTED) {
                throw new RuntimeException("Permission " + broadcastPermission + " is required by your application to receive broadcasts, please add it to your manifest");
            }
            return context.registerReceiver(receiver, filter, broadcastPermission, scheduler);
        }
        // The mask keeps only the instant-apps visibility bit, so every other flag, including
        // not-exported when a permission was supplied, is dropped.
        return context.registerReceiver(receiver, filter, broadcastPermission, scheduler, flags & ContextCompat.RECEIVER_VISIBLE_TO_INSTANT_APPS);
    }

    public static ComponentName startForegroundServiceCompat(Context context, Intent intent) {
        return context.startForegroundService(intent);
    }
}
