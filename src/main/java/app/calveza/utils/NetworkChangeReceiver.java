/*
 * Handles network change broadcasts by reading the NetworkInfo in the networkInfo extra, and
 * returns early when the extras or that value are missing.
 */
package app.calveza.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.BaseBundle;

public final class NetworkChangeReceiver extends BroadcastReceiver {
    public boolean ignoreNextChange = false;

    @Override
    public final void onReceive(Context context, Intent intent) {
        BaseBundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        NetworkInfo networkInfo = (NetworkInfo) extras.get("networkInfo");
        if (networkInfo == null) {
            return;
        }
        if (networkInfo.getTypeName().equalsIgnoreCase("vpn")) {
            networkInfo.isConnected();
            // For a VPN network, a set ignoreNextChange swallows exactly one broadcast and is then
            // cleared, so the next VPN change goes on as usual.
            if (this.ignoreNextChange) {
                this.ignoreNextChange = false;
                return;
            }
        }
        networkInfo.isConnected();
    }
}
