package com.sybenex.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Looks at the active network; its type name is what the connection-type targeting rules match.
 */
public class ConnectionDetector {

    private Context context;

    public ConnectionDetector(Context context) {
        this.context = context;
    }

    public boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }
        // Written whenever an active network exists, even one not yet connected. With no active
        // network, the previous value is kept.
        Utils.deviceConnectiontype = info.getTypeName();
        return info.isConnected();
    }
}
