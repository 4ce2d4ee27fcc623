/*
 * Forwards the Custom Tabs service's connected client, and the loss of that connection, to a
 * CustomTabsConnectionCallback; the callback is its only state.
 */
package com.fenreria.sdk;

import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

/**
 * Hands the Custom Tabs service's connect and disconnect to the callback.
 */
class TabsServiceConnection extends CustomTabsServiceConnection {
    private final CustomTabsConnectionCallback callback;

    TabsServiceConnection(CustomTabsConnectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        callback.onClientConnected(client);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The callback gets no component name here, only the signal that the client is gone.
        callback.onClientDisconnected();
    }
}
