/*
 * Maps URLs to files under an "offlineweb" folder in the app cache directory, and measures, looks
 * up and deletes those files. A URL becomes a file name made of its hash code in hex plus the
 * URL's extension, optionally after the URL is normalised. Every lookup resolves the root folder
 * again and creates it on first use.
 */
package com.fenreria.sdk;

import android.content.Context;

import java.io.File;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;

public class OfflineCacheUtils {

    public static long getCacheSize(Context context) {
        return getDirSize(getCacheRootDir(context));
    }

    /**
     * Returns 0 for a null path, a missing path or a path that is not a directory.
     */
    public static long getDirSize(String dir) {
        if (dir == null) {
            return 0;
        }
        File dirFile = new File(dir);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return 0;
        }
        return FileUtils.sizeOfDirectory(dirFile);
    }

    public static String getCachedFilePath(Context context, String url, boolean matchQuery) {
        return findCachedFile(getCacheRootDir(context), url, matchQuery);
    }

    public static String findCachedFile(String dir, String url, boolean matchQuery) {
        String cacheKey = buildCacheKey(url, matchQuery);
        File file = new File(dir, cacheKey);
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        return null;
    }

    /**
     * Example: a URL whose hashCode is 255 gives key "ff" plus its extension, and a hash code of
     * -1 gives "ffffffff". With matchQuery set, URLs that normalizeUrl maps to the same string
     * share one key.
     */
    public static String buildCacheKey(String url, boolean matchQuery) {
        if (matchQuery) {
            url = UrlUtils.normalizeUrl(url);
        }
        return Integer.toHexString(url.hashCode())
                + FileExtensions.getExtension(url);
    }

    /**
     * Synchronized on the class so that concurrent touches run one at a time. The new timestamp is
     * what LastModifiedComparator orders by.
     */
    public static synchronized void touchFile(File file) {
        file.setLastModified(System.currentTimeMillis());
    }

    public static boolean deleteCachedFile(Context context, String cacheKey) {
        String root = getCacheRootDir(context);
        File cacheFile = new File(root, cacheKey);
        if (cacheFile.exists()) {
            return cacheFile.delete();
        }
        return false;
    }

    public static String getCacheRootDir(Context context) {
        // Uses the internal cache dir, and uses the external one only when the internal one is
        // null.
        String cacheRoot = (context.getCacheDir() != null ? context.getCacheDir() : context.getExternalCacheDir()) + File.separator + "offlineweb";
        File cacheDir = new File(cacheRoot);

        if (!cacheDir.exists()) {
            // mkdir creates only the last path element, so the parent cache dir must already
            // exist. On failure the result is null, and every caller must handle a null root.
            boolean result = cacheDir.mkdir();
            if (!result) {
                cacheRoot = null;
            }
        }
        return cacheRoot;
    }

    /**
     * Compares last-modified times in ascending order, so sorting puts the oldest-touched file
     * first.
     */
    public static class LastModifiedComparator implements Comparator<File> {
        @Override
        public int compare(File f1, File f2) {
            if (f1.lastModified() > f2.lastModified()) {
                return 1;
            } else if (f1.lastModified() == f2.lastModified()) {
                return 0;
            } else {
                return -1;
            }
        }
    }
}
