package app.calveza.utils;

import android.app.ProgressDialog;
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
        NetworkInfo previousNetInfo = (NetworkInfo) extras.get("networkInfo");
        if (previousNetInfo == null) {
            return;
        }
        if (previousNetInfo.getTypeName().equalsIgnoreCase("vpn")) {
            previousNetInfo.isConnected();
            ProgressDialog progressDialog = AppUtils.progressDialog;
            if (this.ignoreNextChange) {
                this.ignoreNextChange = false;
                return;
            }
        }
        previousNetInfo.isConnected();
    }
}
