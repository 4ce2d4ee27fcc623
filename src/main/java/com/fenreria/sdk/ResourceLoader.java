package com.fenreria.sdk;

import android.app.Application;
import android.content.Context;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * The offline pages' parts, built once per process: the config store, the page store, the
 * conditional HTTP client and the page loader. It trims the cache and starts the background
 * refresh.
 */
public class ResourceLoader {
    /**
     * One hour: 60 * 60 * 1000 = 3,600,000 ms.
     */
    private static final long FRESH_MILLIS = 60 * 60 * 1000;
    private static ResourceLoader instance;

    private final Context context;
    private final OfflineConfigStore configStore;
    private final OfflineStore offlineStore;
    private final HttpClient2 httpClient;
    private final HtmlCacheLoader htmlCacheLoader;

    private ResourceLoader(Context context) {
        this.context = context;
        configStore = new OfflineConfigStore(context);
        offlineStore = new OfflineStore(context, configStore);
        httpClient = new HttpClient2(offlineStore);
        htmlCacheLoader = new HtmlCacheLoader(context, configStore, httpClient, offlineStore);
        // Created only for what its constructor does. getInstance passes the application context,
        // so this is normally the Application; any other context gives null.
        new OfflineUpdater(context instanceof Application ? (Application) context : null, this, configStore);
        // Before the instance is handed out, so no load of this process is under way.
        offlineStore.trimCache();
    }

    public static synchronized ResourceLoader getInstance(Context context) {
        if (instance == null) {
            // The application context, so the single instance never holds on to an Activity.
            instance = new ResourceLoader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * From the network, caching what is read, when fromOnline; otherwise from the cache alone.
     */
    public InputStream openStream(String url, Map<String, String> headers, boolean fromOnline) {
        return fromOnline ? htmlCacheLoader.openHtmlStream(url, headers, true) : htmlCacheLoader.openHtml(url);
    }

    public InputStream openResource(String pageUrl, String url) {
        return htmlCacheLoader.readResourceFromCache(pageUrl, url);
    }

    public Map<String, List<String>> getResponseHeaders(String url) {
        return offlineStore.readHeaders(url);
    }

    /**
     * True when the page was updated within the last hour.
     */
    public static boolean isFresh(OfflineConfig config) {
        // A page never updated has time 0 and counts as stale; a clock set back gives a negative
        // difference, which counts as fresh.
        return config != null && config.getPage() != null
                && System.currentTimeMillis() - config.getPage().getUpdateTime() < FRESH_MILLIS;
    }

    public boolean isMaxAgeExpired(OfflineConfig config) {
        // Unlike isFresh, config must not be null.
        return offlineStore.isCacheExpired(config.getUrl());
    }

    /**
     * Saves the page and its resources offline, then calls the listener on the main thread.
     */
    public void loadResource(String url, OfflineHtmlLoader.LoadListener listener) {
        // A new loader per call, so two calls for one URL load it twice.
        new OfflineHtmlLoader.Builder(context, configStore, httpClient, offlineStore)
                .setListener(listener).build().load(url, null);
    }
}
