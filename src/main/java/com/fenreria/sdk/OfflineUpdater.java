/*
 * Keeps offline copies of web pages fresh by reloading a few of them, one at a time, when the app
 * goes to the background after a long enough gap. Lifecycle callbacks count started activities.
 * When that count falls to zero and more than two hours have passed since lastUpdateTime,
 * startUpdate runs. It orders the stored configs by their page files with
 * OfflineCacheUtils.LastModifiedComparator, drops offlined pages that are still fresh, keeps at
 * most five and hands them to updateNext. updateNext chains the loads through ResourceLoader
 * callbacks, and the updating flag is cleared only when that chain runs out of configs.
 */
package com.fenreria.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class OfflineUpdater {
    private static final String TAG = "OfflineUpdater";

    private OfflineConfigStore configStore;
    private ResourceLoader resourceLoader;

    private boolean updating = false;
    private long startTime = 0;
    private long lastUpdateTime = 0;

    private Context context;

    public OfflineUpdater(Application application, ResourceLoader loader, OfflineConfigStore store) {
        if (application != null) {
            context = application.getApplicationContext();
            if (NetworkChecker.isSupported(context)) {
                // The lifecycleCallbacks field initializer has already run by this point, so the
                // object is non-null even though it is declared below. Without network support
                // nothing is registered, and updates start only through direct startUpdate calls.
                application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        }
        this.resourceLoader = loader;
        this.configStore = store;
    }

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        private int startedCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            int previousCount = startedCount;
            startedCount += 1;
            if (previousCount <= 0 && startedCount > 0) {
                // 后台切前台
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedCount -= 1;
            boolean foreground = startedCount > 0;
            if (!foreground) {
                // 前台切后台
                long interval = System.currentTimeMillis() - lastUpdateTime;
                if (interval > 2 * 60 * 60 * 1000) { // 超过2小时
                    // The time is stamped before startUpdate, so a run that returns early still
                    // waits another two hours. With lastUpdateTime still 0, the first trip to the
                    // background always passes, since the interval is then the whole epoch time,
                    // far above 7,200,000 ms.
                    lastUpdateTime = System.currentTimeMillis();
                    startUpdate();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    public boolean isUpdating() {
        return updating;
    }

    private void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public synchronized void startUpdate() {
        if (isUpdating()) {
            Log.e(TAG, "already updating.");
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(context)) {
            Log.e(TAG, "network not avaliable.");
            return;
        }

        setUpdating(true);

        startTime = System.currentTimeMillis();

        if (lastUpdateTime == 0) {
            lastUpdateTime = startTime;
        }
        Collection<OfflineConfig> configList = configStore.listConfigs();
        List<File> fileList = new LinkedList<>();
        Map<String, String> map = new HashMap<>();

        for (OfflineConfig config : configList) {
            String path = null;
            if (config.getPage() != null) {
                path = config.getPage().getPath();
            }
            if (path != null) {
                // A config with no page or no page path never reaches the update list. If two
                // configs share a path, the map keeps the later url and the file is listed twice,
                // so that config is queued twice.
                fileList.add(new File(path));
                map.put(path, config.getUrl());
            }
        }

        Collections.sort(fileList, new OfflineCacheUtils.LastModifiedComparator());

        List<OfflineConfig> realList = new ArrayList<>();
        for (File file : fileList) {
            // The key was the path exactly as stored, so it matches only when that path is already
            // absolute. getConfig then rereads the current config for the url.
            String url = map.get(file.getAbsolutePath());
            OfflineConfig config = configStore.getConfig(url);
            if (config != null) {
                realList.add(config);
            }
        }

        // 过滤掉最近更新过或max-age未过期的资源，未离线的资源保留
        Iterator<OfflineConfig> iter = realList.iterator();
        while (iter.hasNext()) {
            OfflineConfig config = iter.next();
            String msg = null;
            // A non-offlined config leaves through continue before the removal check, so it stays
            // whatever its age; msg only marks the configs to drop.
            if (!config.isOfflined()) {
                msg = "startUpdate has not offlined resource: " + config.getUrl();
                continue;
            }
            if (isRecentlyUpdated(config)) {
                long interval = System.currentTimeMillis() - config.getPage().getUpdateTime();
                msg = "startUpdate skip: " + config.getUrl() + ", last update time interval: " + (interval / 1000) + "s";
            } else if (!resourceLoader.isMaxAgeExpired(config)) {
                msg = "startUpdate skip: " + config.getUrl() + ", max-age not expired.";
            }

            if (msg != null) {
                iter.remove();
            }
        }

        // The batch is the first five after sorting and filtering: eight candidates keep five,
        // three keep all three, and an empty list makes updateNext clear the flag at once.
        int max = 5;
        int size = Math.min(realList.size(), max);
        realList = realList.subList(0, size);
        updateNext(realList.iterator());
    }

    /**
     * A missing config or page counts as not recent, and an update time of 0 is never inside the
     * 3,600,000 ms window, so such configs go on to the max-age check.
     */
    private static boolean isRecentlyUpdated(OfflineConfig config) {
        if (config == null) {
            return false;
        }

        OfflineConfig.ResourceConfig resourceConfig = config.getPage();
        if (resourceConfig == null) {
            return false;
        }

        // 最近1小时之内更新过？
        long lastUpdateTime = resourceConfig.getUpdateTime();
        long now = System.currentTimeMillis();
        return (now - lastUpdateTime) < 1 * 60 * 60 * 1000;
    }

    /**
     * Loads one config and moves on from its listener on success and failure alike, so one failing
     * page never stops the rest and loads never overlap.
     */
    private void updateNext(final Iterator<OfflineConfig> iter) {
        if (!iter.hasNext()) {
            setUpdating(false);
            return;
        }

        final OfflineConfig config = iter.next();

        resourceLoader.loadResource(config.getUrl(), new OfflineHtmlLoader.LoadListener() {
            @Override
            public void onSuccess(String url, String file) {
                updateNext(iter);
            }

            @Override
            public void onFailure(String url) {
                updateNext(iter);
            }
        });
    }
}
