package com.fenreria.sdk;

import android.content.Context;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pages opened ahead of their WebView: a host calls prepare before loading the URL, and
 * WebResourceInterceptor waits on the page's lock for the stream and takes it once.
 */
public class OfflineResourceManager {
    private static OfflineResourceManager instance;

    /**
     * False while loading, true once done; removed on hand-over, so null means not prepared or
     * already taken.
     */
    private final Map<String, Boolean> ready = new ConcurrentHashMap<>();
    private final Map<String, Object> locks = new ConcurrentHashMap<>();
    private final Map<String, InputStream> streams = new ConcurrentHashMap<>();

    public static synchronized OfflineResourceManager getInstance() {
        if (instance == null) {
            instance = new OfflineResourceManager();
        }
        return instance;
    }

    /**
     * Opens the page through ResourceLoader on an io thread, then marks it ready and wakes the
     * request waiting for it.
     */
    public void prepare(Context context, final String url) {
        final ResourceLoader loader = ResourceLoader.getInstance(context);
        final Object lock = new Object();
        // Registered before the io task runs, so a request that comes at once finds the lock with
        // ready false and can wait.
        locks.put(url, lock);
        ready.put(url, false);
        SchedulerProvider.io().scheduleDirect(() -> {
            InputStream stream = loader.openStream(url, new HashMap<String, String>(), true);
            // Under the lock, so a waiter that checks ready while holding it can't miss this
            // notify.
            synchronized (lock) {
                // A failed open is still marked ready, so waiters wake up and get null.
                if (stream != null) {
                    streams.put(url, stream);
                }
                ready.put(url, true);
                lock.notifyAll();
            }
        });
    }

    /**
     * Null when nothing was prepared for the URL.
     */
    public Boolean isReady(String url) {
        return url == null ? null : ready.get(url);
    }

    public Object getLock(String url) {
        return url == null ? null : locks.get(url);
    }

    /**
     * Hands the prepared stream over once; later requests for the URL take the usual path.
     */
    public InputStream getPreparedStream(String url) {
        if (url == null) {
            return null;
        }
        Object lock = locks.get(url);
        if (lock == null) {
            return null;
        }
        synchronized (lock) {
            // Still loading gives null; the waiter waits on the lock and asks again.
            if (!Boolean.TRUE.equals(ready.get(url))) {
                return null;
            }
            // All three entries go together, so the stream is handed out at most once.
            ready.remove(url);
            locks.remove(url);
            return streams.remove(url);
        }
    }
}
