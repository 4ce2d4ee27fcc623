/*
 * Keeps page and resource bodies as files in one cache directory, each with a JSON file of its
 * response headers, and judges expiry from those headers. saveHeaders stamps the headers with
 * Response-Time in seconds, keeping a nonzero stamp from an earlier file, and isCacheExpired adds
 * the Cache-Control max-age to that stamp. trimCache first deletes files no saved OfflineConfig
 * points to, then, above 10 MiB, removes the oldest pages with their resources, header files and
 * configs through removePage. clearUnusedFiles and trimCache hold this instance's lock while they
 * run.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.io.FileUtils;

public class OfflineStore {
    /**
     * Resolved once at construction; bodies and header files are written here, while
     * clearUnusedFiles looks the root up again.
     */
    private final String cacheDir;
    private final Context context;
    private final OfflineConfigStore configStore;


    public OfflineStore(Context context, OfflineConfigStore configStore) {
        this.context = context;
        this.configStore = configStore;
        this.cacheDir = OfflineCacheUtils.getCacheRootDir(context);

    }

    /**
     * Gives the max-age from the first value of a Cache-Control header, or 0 without one, which
     * makes isCacheExpired report expired. With several keys differing only in case, the last one
     * iterated wins.
     */
    private static int getMaxAge(Map<String, List<String>> headers) {
        int maxAge = 0;
        if (headers == null) {
            return maxAge;
        }

        for (Map.Entry<String, List<String>> h : headers.entrySet()) {
            String key = h.getKey();
            List<String> values = h.getValue();

            if (values == null || 0 == values.size()) {
                continue;
            }

            if (key.equalsIgnoreCase("Cache-Control")) {
                maxAge = parseMaxAge(values.get(0));
            }
        }

        return maxAge;
    }

    /**
     * saveBody uses the same key for a page, so a page's header file is its body path plus
     * _headers, as getHeaderFileName builds it.
     */
    private static File getHeaderFile(String dir, String url) {
        String filename = OfflineCacheUtils.buildCacheKey(url, true) + "_headers";
        return new File(dir, filename);
    }

    /**
     * The first value of the header, matched case-insensitively; live response headers may hold
     * the status line under a null key.
     */
    static String getHeaderValue(Map<String, List<String>> headers, String header) {
        if (headers == null) {
            return null;
        }

        for (Map.Entry<String, List<String>> h : headers.entrySet()) {
            String key = h.getKey();
            List<String> values = h.getValue();

            if (values == null || 0 == values.size()) {
                continue;
            }

            // Calling equalsIgnoreCase on the wanted name lets a null key simply not match.
            if (header.equalsIgnoreCase(key)) {
                return values.get(0);
            }
        }

        return null;
    }

    /**
     * Marks every page and resource path from the saved configs, plus each one's _headers file, as
     * in use, then deletes every other file directly under the cache root except _config files.
     * Stored paths are compared as strings with absolute paths, so they must be absolute to be
     * kept.
     */
    private synchronized void clearUnusedFiles() {
        Collection<OfflineConfig> pageConfigs = configStore.listConfigs();
        Set<String> usedFiles = new HashSet<>();
        for (OfflineConfig config : pageConfigs) {
            if (config.getPage() != null && config.getPage().getPath() != null) {
                usedFiles.add(config.getPage().getPath());
                usedFiles.add(getHeaderFileName(config.getPage().getPath()));
            }

            List<OfflineConfig.ResourceConfig> entries = config.getResources();
            if (entries == null) {
                continue;
            }

            for (OfflineConfig.ResourceConfig rs : entries) {
                if (rs == null || rs.getPath() == null) {
                    continue;
                }
                usedFiles.add(rs.getPath());
                usedFiles.add(getHeaderFileName(rs.getPath()));
            }
        }

        String cacheRootDir = OfflineCacheUtils.getCacheRootDir(context);
        if (cacheRootDir == null) {
            return;
        }
        File cacheDir = new File(cacheRootDir);
        File[] files = cacheDir.listFiles();
        // listFiles gives null when the root is not a directory or cannot be read; nothing is
        // deleted then.
        if (files == null) {
            return;
        }
        for (File f : files) {
            String path = f.getAbsolutePath();
            // Config files are never deleted here, even for pages no longer listed.
            if (path.endsWith("_config")) {
                continue;
            }

            if (usedFiles.contains(path)) {
                continue;
            }
            f.delete();
        }
    }

    /**
     * Reads the stamp written by saveHeaders, in seconds; a missing or non-numeric value gives 0.
     */
    private static int getResponseTime(Map<String, List<String>> headers) {
        if (headers == null) {
            return 0;
        }

        for (Map.Entry<String, List<String>> h : headers.entrySet()) {
            String key = h.getKey();
            List<String> values = h.getValue();

            if (values == null || 0 == values.size()) {
                continue;
            }

            if (key.equalsIgnoreCase("Response-Time")) {
                try {
                    return Integer.parseInt(values.get(0));
                } catch (Exception e) {
                }
            }
        }

        return 0;
    }

    public static String getHeaderFileName(String fileName) {
        return fileName + "_headers";
    }

    private static int parseMaxAge(String cacheControl) {
        if (cacheControl == null) {
            return 0;
        }

        // Items are trimmed after splitting on commas, so "public, max-age=60" yields 60.
        String[] items = cacheControl.toLowerCase().split(",");
        // The pattern is anchored, so spaces around = or a value like max-age=60s do not match. A
        // number too large for int fails to parse and the next item is tried: max-age=99999999999
        // alone gives 0.
        Pattern pattern = Pattern.compile("^max-age=(\\d+)$");

        for (String item : items) {
            Matcher m = pattern.matcher(item.trim());
            if (!m.find()) {
                continue;
            }

            String maxAge = m.group(1);
            try {
                return Integer.parseInt(maxAge);
            } catch (Exception e) {
            }
        }

        return 0;
    }

    /**
     * Returns the path written, or null when writing fails; commons-io creates missing parent
     * directories.
     */
    public String saveBody(String url, byte[] htmlBody) {
        // 写文件缓存
        String filename = OfflineCacheUtils.buildCacheKey(url, true);
        String localPath = cacheDir + File.separator + filename;
        File targetFile = new File(localPath);

        try {
            FileUtils.writeByteArrayToFile(targetFile, htmlBody);
            return localPath;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null when the header file is missing, unreadable or not a JSON object; keys whose
     * value is not an array are left out.
     */
    public Map<String, List<String>> readHeaders(String url) {
        File headerFile = getHeaderFile(cacheDir, url);
        if (!headerFile.exists()) {
            return null;
        }

        String content = null;
        try {
            content = FileUtils.readFileToString(headerFile, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (content == null) {
            return null;
        }

        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObject == null) {
            return null;
        }

        Map<String, List<String>> headers = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray values = jsonObject.optJSONArray(key);
            if (values == null) {
                continue;
            }
            List<String> headerValues = new ArrayList<>();
            for (int i = 0; i < values.length(); i++) {
                String v = values.optString(i);
                if (v == null) {
                    continue;
                }

                headerValues.add(v);
            }

            headers.put(key, headerValues);
        }

        return headers;
    }

    /**
     * Builds the JSON from the new headers, skipping the null key since JSON object keys are
     * strings.
     */
    public void saveHeaders(String url, Map<String, List<String>> headers) {
        JSONObject headersJson = new JSONObject();
        for (String key : headers.keySet()) {
            if (key == null) {
                continue;
            }
            List<String> values = headers.get(key);
            JSONArray valuesJson = new JSONArray(values);
            try {
                headersJson.put(key, valuesJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Map<String, List<String>> oldHeaders = readHeaders(url);
        // The first stamp survives rewrites: if the old file holds Response-Time 1000, any later
        // save keeps 1000; only a missing or zero stamp is replaced by the current time in
        // seconds.
        int responseTime = getResponseTime(oldHeaders);
        if (0 == responseTime) {
            responseTime = (int) (System.currentTimeMillis() / 1000);
        }

        List<String> timeList = new ArrayList<>();
        timeList.add(String.valueOf(responseTime));
        try {
            // Put after the new headers, so a Response-Time sent by the server is overwritten.
            headersJson.put("Response-Time", new JSONArray(timeList));
        } catch (JSONException e) {
        }

        if (oldHeaders != null) {
            for (Map.Entry<String, List<String>> entry : oldHeaders.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                // An old Content-Type is carried over only when the new headers have no key
                // spelled exactly Content-Type; the loop stops at the first old match.
                if ("Content-Type".equalsIgnoreCase(entry.getKey()) && !headersJson.has("Content-Type")) {
                    JSONArray valuesJson = new JSONArray(entry.getValue());
                    try {
                        headersJson.put("Content-Type", valuesJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }

        File headerFile = getHeaderFile(cacheDir, url);
        String json = headersJson.toString();
        try {
            // The whole file is replaced, not appended to.
            FileUtils.writeStringToFile(headerFile, json, "utf-8", false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 当缓存大小超出限制是，触发清理操作
    public void trimCache() {
        synchronized (OfflineStore.this) {
            clearUnusedFiles();

            long dirSize = OfflineCacheUtils.getCacheSize(context);
            // 10485760 bytes is 10 MiB; at or below it only the unused-file sweep has run.
            if (dirSize <= 10485760L) {
                return;
            }

            Collection<OfflineConfig> pageConfigs = configStore.listConfigs();
            List<File> list = new LinkedList<>();
            Map<String, String> fileToConfigKey = new HashMap<>();
            for (OfflineConfig config : pageConfigs) {
                String filename = null;
                if (config.getPage() != null) {
                    filename = config.getPage().getPath();
                }
                if (filename == null) {
                    continue;
                }
                list.add(new File(filename));
                fileToConfigKey.put(filename, config.getUrl());
            }

            // 按照时间进行排序
            Collections.sort(list, new OfflineCacheUtils.LastModifiedComparator());

            // 保留比例 60%
            int count = (int) (0.4 * list.size() + 1);
            // With 3 pages count is (int)(0.4 * 3 + 1) = 2 removed; with 10 pages, 5 are removed.
            int j = 0;

            // The list is sorted oldest first, so the least recently used pages are removed.
            while (j < count) {
                String configKey = fileToConfigKey.get(list.get(j).getAbsolutePath());
                removePage(configKey);
                j++;
            }
        }
    }

    /**
     * Returns null when no cached file is found; the file returned may still be empty.
     */
    public File getCacheFile(String url) {
        String localPath = OfflineCacheUtils.findCachedFile(cacheDir, url, true);
        if (localPath == null) {
            return null;
        }

        File file = new File(localPath);
        return file;
    }

    /**
     * Rejects a resource file whose length differs from a nonzero Content-Length in its saved
     * headers: Content-Length 2048 with a 1000-byte file gives null. A missing, zero or
     * unparseable length skips the check.
     */
    public File findResourceCache(String url) {
        String localPath = OfflineCacheUtils.findCachedFile(cacheDir, url, false);
        if (localPath == null) {
            return null;
        }


        Map<String, List<String>> headers = readHeaders(url);
        long contentLength = 0;
        String contentLengthValue = getHeaderValue(headers, "Content-Length");
        if (contentLengthValue != null) {
            try {
                contentLength = Long.parseLong(contentLengthValue);
            } catch (Exception e) {
            }
        }

        File file = new File(localPath);
        if (contentLength != 0 && contentLength != file.length()) {
            Log.e("OfflineStore", String.format(Locale.ENGLISH, "findResourceCache error, file length: (%d) != contentLength: (%d)", file.length(), contentLength));
            return null;
        }

        return file;
    }

    /**
     * Example: Response-Time 1000 and max-age 60 give 1060, so the entry stays fresh through
     * second 1060 and expires after it.
     */
    public boolean isCacheExpired(String url) {
        Map<String, List<String>> headers = readHeaders(url);
        if (headers == null) {
            Log.w("OfflineStore", "isCacheExpired, headers is null.");
            return true;
        }
        int maxAge = getMaxAge(headers);
        int recordTime = getResponseTime(headers);
        int expiredTime = recordTime + maxAge;
        boolean isExpired = true;
        if (maxAge > 0 && recordTime > 0) { // 没有 max-age 或记录时间时，视为已过期
            isExpired = (int) (System.currentTimeMillis() / 1000) > expiredTime;
        }

        return isExpired;
    }

    /**
     * Returns false only when no config exists for the key. Files are deleted by name through
     * OfflineCacheUtils, each body together with its _headers file, and the config is deleted
     * last.
     */
    public boolean removePage(String configKey) {
        OfflineConfig config = configStore.getConfig(configKey);
        if (config == null) {
            Log.e("OfflineStore", "removePage error: config not found.");
            return false;
        }

        // 删除 html、资源、配置
        OfflineConfig.ResourceConfig page = config.getPage();
        if (page != null) {
            String path = page.getPath();
            if (path != null) {
                File file = new File(path);
                OfflineCacheUtils.deleteCachedFile(context, file.getName());

                file = new File(getHeaderFileName(path));
                OfflineCacheUtils.deleteCachedFile(context, file.getName());
            }
        }


        List<OfflineConfig.ResourceConfig> resources = config.getResources();
        if (resources != null) {
            for (OfflineConfig.ResourceConfig rs : resources) {
                String path = rs.getPath();

                if (path == null) {
                    continue;
                }

                File file = new File(path);
                OfflineCacheUtils.deleteCachedFile(context, file.getName());

                file = new File(getHeaderFileName(path));
                OfflineCacheUtils.deleteCachedFile(context, file.getName());
            }
        }

        configStore.deleteConfig(configKey);

        return true;
    }
}
