/*
 * Keeps one OfflineConfig per page URL as a JSON file in the offline cache root, named from the
 * page URL's cache key plus a "_config" suffix. Reading a file stamps the config with the file's
 * modification time. Saving merges the new config with any stored one before writing. Listing can
 * clear references to resource files that have vanished and then re-save the config. An optional
 * FileObserver on the root reports creation, writes and deletion of config files to a single
 * listener.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.os.FileObserver;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class OfflineConfigStore {

    private Context context;
    private Gson gson;
    /**
     * Created and started only when the root is available and observing was requested.
     */
    private ConfigFileObserver watcher;
    /**
     * Read by the observer callback, which FileObserver runs on its own thread. While it is null,
     * events are ignored.
     */
    private ConfigListener listener;

    public OfflineConfigStore(Context context) {
        this(context, true);
    }

    public OfflineConfigStore(Context context, boolean observer) {
        this.context = context;
        // Field names map to lower-case words joined by underscores, so a field lastModified is
        // read and written as last_modified.
        gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        String root = OfflineCacheUtils.getCacheRootDir(this.context);
        if (root != null && observer) {
            watcher = new ConfigFileObserver(root);
            watcher.startWatching();
        }
    }

    /**
     * Returns null when the file can't be read, when parsing throws, or when the JSON is a literal
     * null. Only a parsed config gets the file's timestamp.
     */
    private OfflineConfig readConfig(File file) {
        String s;
        try {
            s = FileUtils.readFileToString(file, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            OfflineConfig config = gson.fromJson(s, OfflineConfig.class);
            if (config != null) {
                config.setLastModified(file.lastModified());
            }
            return config;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 检查配置文件对应到的本地数据有效性，若无效的话，清除资源数据（path，hash）
     */
    public static boolean checkResourcePaths(OfflineConfig config) {
        // Changes the config in place: broken entries lose their path and hash, and the return
        // value tells callers whether it needs to be saved again.
        if (config == null) {
            return false;
        }
        boolean result = true;
        OfflineConfig.ResourceConfig html = config.getPage();
        // An entry stays valid only if both its content file and the header file named by
        // OfflineStore exist as regular files. If either is missing, the entry is cleared.
        if (html != null && html.getPath() != null) {
            String path = html.getPath();
            File file = new File(path);
            if (!file.exists() || !file.isFile()) {
                html.setPath(null);
                html.setHash(0L);
                result = false;
            }
            File headerFile = new File(OfflineStore.getHeaderFileName(path));
            if (!headerFile.exists() || !headerFile.isFile()) {
                html.setPath(null);
                html.setHash(0L);
                result = false;
            }
        }

        List<OfflineConfig.ResourceConfig> resources = config.getResources();
        if (resources != null) {
            for (OfflineConfig.ResourceConfig r : resources) {
                // Null entries and entries that were already cleared are skipped, so they don't
                // make the result false.
                if (r == null || r.getPath() == null) {
                    continue;
                }
                String path = r.getPath();
                File file = new File(path);
                if (!file.exists() || !file.isFile()) {
                    r.setPath(null);
                    r.setHash(0L);
                    result = false;
                }
                File headerFile = new File(OfflineStore.getHeaderFileName(path));
                if (!headerFile.exists() || !headerFile.isFile()) {
                    r.setPath(null);
                    r.setHash(0L);
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Always normalises the URL, so page URLs that UrlUtils.normalizeUrl maps alike share one
     * config file.
     */
    public static String toConfigFileName(String url) {
        return OfflineCacheUtils.buildCacheKey(url, true) + "_config";
    }

    /**
     * Matches on the suffix alone, so any file in the root whose name ends in "_config" counts.
     */
    public static boolean isConfigFileName(String fileName) {
        return fileName != null && fileName.endsWith("_config");
    }

    /**
     * Takes a file name inside the root, not a URL. Returns null if the root is unavailable or if
     * no regular file has that name.
     */
    public File getConfigFile(String fileName) {
        String root = OfflineCacheUtils.getCacheRootDir(context);
        if (root == null) {
            return null;
        }
        File file = new File(root, fileName);
        if (file.exists() && file.isFile()) {
            return file;
        }
        return null;
    }

    @Nullable
    public List<OfflineConfig> listConfigs() {
        return listConfigs(true);
    }

    /**
     * 返回所有配置
     *
     * @param validate 检查资源路径，无效时清除并重新保存配置
     */
    @Nullable
    public List<OfflineConfig> listConfigs(boolean validate) {
        String root = OfflineCacheUtils.getCacheRootDir(context);
        if (root == null) {
            return null;
        }
        File dir = new File(root);
        if (!dir.exists() || !dir.isDirectory()) {
            return null;
        }
        // listFiles returns null on an I/O error, and that case is reported as null rather than as
        // an empty list.
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        List<OfflineConfig> result = new ArrayList<>();
        for (File f : files) {
            String fileName = f.getName();
            if (!OfflineConfigStore.isConfigFileName(fileName)) {
                continue;
            }
            // Files that can't be read or parsed are left out of the result.
            OfflineConfig config = readConfig(f);
            if (config != null) {
                // saveConfig reads the same file again and merges before writing. The cleared
                // config is still added to the result even if that save fails.
                if (validate && !OfflineConfigStore.checkResourcePaths(config)) {
                    saveConfig(config);
                }
                result.add(config);
            }
        }
        return result;
    }

    public void setListener(ConfigListener listener) {
        this.listener = listener;
    }

    /**
     * 保存配置信息
     */
    public OfflineConfig saveConfig(OfflineConfig config) {
        OfflineConfig old;
        OfflineConfig.ResourceConfig html = config.getPage();
        // The page URL names the file, so a config without a page can't be stored.
        if (html == null) {
            Log.e("OfflineConfigStore", "saveConfig error: htmlAssetConfig is null.");
            return null;
        }
        String root = OfflineCacheUtils.getCacheRootDir(context);
        if (root == null) {
            Log.e("OfflineConfigStore", "saveConfig error: cachePath is null.");
            return null;
        }
        String fileName = toConfigFileName(html.getUrl());
        File file = new File(root + File.separator + fileName);
        if (file.exists()) {
            old = readConfig(file);
            if (old != null) {
                // The merged result replaces the incoming config. It is what gets written and what
                // is returned.
                config = config.merge(old);
            }
        }
        String json = gson.toJson(config);
        if (json == null) {
            Log.e("OfflineConfigStore", "saveConfig error: convert config to json error.");
            return null;
        }
        try {
            // Overwrites in UTF-8 (append is false). Closing the file fires CLOSE_WRITE, so the
            // listener also hears onConfigUpdated for this store's own saves, and onConfigCreated
            // first when the file is new.
            FileUtils.writeStringToFile(file, json, Charset.forName("utf-8"), false);
        } catch (IOException e) {
            Log.e("OfflineConfigStore", "saveConfig error", e);
            return null;
        }
        // Stamps the config with the time just written, matching what readConfig would set on a
        // later load.
        config.setLastModified(file.lastModified());
        return config;
    }

    /**
     * Returns false when the root is unavailable, when the file is missing or when deletion fails.
     * A successful delete reaches the listener as onConfigDeleted.
     */
    public boolean deleteConfig(String htmlUrl) {
        String root = OfflineCacheUtils.getCacheRootDir(context);
        if (root == null) {
            Log.e("OfflineConfigStore", "deleteConfig error: cachePath is null.");
            return false;
        }
        String fileName = toConfigFileName(htmlUrl);
        File file = new File(root + File.separator + fileName);
        if (!file.exists()) {
            Log.e("OfflineConfigStore", "deleteConfig error: file '" + fileName + "' not exists.");
            return false;
        }
        return file.delete();
    }

    @Nullable
    public OfflineConfig getConfig(String htmlUrl) {
        String root = OfflineCacheUtils.getCacheRootDir(context);
        if (root == null) {
            Log.e("OfflineConfigStore", "getConfig error: cachePath is null.");
            return null;
        }
        String fileName = toConfigFileName(htmlUrl);
        File file = new File(root + File.separator + fileName);
        if (!file.exists()) {
            Log.e("OfflineConfigStore", "getConfig error: file not exists.");
            return null;
        }
        return readConfig(file);
    }

    @Nullable
    public OfflineConfig loadConfig(String url) {
        // The argument is used directly as a file name in the cache root and is not passed through
        // toConfigFileName, unlike in getConfig.
        File config = getConfigFile(url);
        if (config != null) {
            return readConfig(config);
        }
        return null;
    }

    /**
     * Each callback receives the file name relative to the watched root, as FileObserver reports
     * it.
     */
    public interface ConfigListener {
        void onConfigCreated(String fileName);
        void onConfigUpdated(String fileName);
        void onConfigDeleted(String fileName);
    }

    /**
     * An inner class so that events can reach the enclosing store's current listener.
     */
    private class ConfigFileObserver extends FileObserver {

        /**
         * Only finished writes, creations and deletions inside the root directory are watched.
         */
        private static final int MASK = FileObserver.CLOSE_WRITE | FileObserver.CREATE | FileObserver.DELETE;

        public ConfigFileObserver(String path) {
            super(path, MASK);
        }

        @Override
        public void onEvent(int event, @Nullable String path) {
            // The path can be null for some events. isConfigFileName returns false for null, so
            // those events are dropped along with non-config files.
            if (!isConfigFileName(path)) {
                return;
            }
            // The event is compared with ==, so only an event value exactly equal to one of the
            // three flags is dispatched.
            if (event == FileObserver.CREATE) {
                if (listener != null) {
                    listener.onConfigCreated(path);
                }
            } else if (event == FileObserver.CLOSE_WRITE) { // 文件保存也会被触发
                if (listener != null) {
                    listener.onConfigUpdated(path);
                }
            } else if (event == FileObserver.DELETE) {
                if (listener != null) {
                    listener.onConfigDeleted(path);
                }
            }
        }
    }
}
