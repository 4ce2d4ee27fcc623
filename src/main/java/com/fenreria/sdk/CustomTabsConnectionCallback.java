package com.fenreria.sdk;

import androidx.browser.customtabs.CustomTabsClient;

/**
 * Hears a Custom Tabs service connection: the bound client, then its loss.
 */
interface CustomTabsConnectionCallback {
    void onClientConnected(CustomTabsClient client);

    void onClientDisconnected();
}
