package com.fenreria.sdk;

import androidx.browser.customtabs.CustomTabsSession;

/**
 * The process's current Custom Tabs session.
 */
final class CustomTabsSessionHolder {
    private static CustomTabsSession session;

    private CustomTabsSessionHolder() {
    }

    /**
     * Locks on the class, so readers holding the same lock see the latest session.
     */
    static synchronized void setSession(CustomTabsSession session) {
        CustomTabsSessionHolder.session = session;
    }
}
