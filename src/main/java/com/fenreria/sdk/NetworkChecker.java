package com.fenreria.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

final class NetworkChecker {
    private NetworkChecker() {
    }

    /**
     * True when the app holds ACCESS_NETWORK_STATE, which NetworkUtils needs.
     */
    static boolean isSupported(Context context) {
        // Also passes when an IPC caller holds the permission, not only this app.
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
