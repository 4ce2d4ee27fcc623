/*
 * Keeps one on-disk directory of downloaded files, each named after its URL, and trims it by
 * least-recent use. saveFile moves a downloaded file into the directory and then trims. getFile
 * finds a file by the same name and refreshes its modified time, which trimCache treats as the
 * file's age when it deletes the oldest files first. The directory is a static field set by the
 * first getInstance call, so a Context passed to later calls has no effect.
 */
package com.fenreria.sdk;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class AssetCache {
     private static AssetCache instance;
     private static File cacheDir;

     private AssetCache(Context context){
         // Uses the internal cache directory and falls back to the external one only when
         // getCacheDir returns null; mkdir creates at most one missing parent level.
         cacheDir =  context.getCacheDir() != null ? new File(context.getCacheDir(),
                 "adflyassets") : new File(context.getExternalCacheDir(), "adflyassets");

          //create the cache dir if it doesn't exist
         if (cacheDir.getParentFile() != null && !cacheDir.getParentFile().exists()) {
             cacheDir.getParentFile().mkdir();
         }
         if (!cacheDir.exists()) {
             cacheDir.mkdir();
         }
    }

    public static synchronized AssetCache getInstance(Context context){
        if(instance == null) {
            synchronized (AssetCache.class) {
                if (instance == null) {
                    instance = new AssetCache(context);
                }
            }
        }
        return instance;
    }

    public static String toFileName(String url) {
        // The name depends only on the URL's hashCode in hex plus the extension from
        // FileExtensions.getExtension, so saveFile and getFile always derive the same file for the
        // same URL.
        return Integer.toHexString(url.hashCode()) + FileExtensions.getExtension(url);
    }

    private synchronized void touch(File file) {
        file.setLastModified(System.currentTimeMillis());
    }

    public File saveFile(String url, File inputFile) {
        String destName = toFileName(url);
        String destPath = cacheDir + File.separator + destName;
        File dest = new File(destPath);
        // An older copy with the same name is deleted first so that renameTo can move the new file
        // into its place.
        if (dest.exists()) {
            dest.delete();
        }

        if (inputFile.renameTo(dest)) {
            trimCache();
            return dest;
        } else {
            return null;
        }
    }

    public synchronized void trimCache() {
        if (!cacheDir.exists()) {
            return;
        }

        File[] files = cacheDir.listFiles();
        if (files == null) return;

        int dirSize = 0;
        for (int i = 0; i < files.length; i++) {
            dirSize += files[i].length();
        }

        // Above 157286400 bytes in total, 40% of the file count plus one is removed, oldest first:
        // with 10 files, (int)(4.0 + 1) = 5 are deleted; with 3 files, (int)(2.2) = 2.
        if (dirSize > 157286400L) {
            int removeCount = (int) ((0.4 * files.length) + 1);
            Arrays.sort(files, new ModifiedTimeComparator());
            for (int i = 0; i < removeCount; i++) {
                files[i].delete();
            }
        }
    }

    //Returns a cached file
    public File getFile(String url) {
        String fileName = toFileName(url);
        String savePath = cacheDir + File.separator + fileName;

        File file = new File(savePath);
        if (file.exists()) {
            // Refreshing the modified time marks the file as recently used, so trimCache removes
            // it after files that were not read.
            touch(file);
            return file;
        } else {
            return null;
        }
    }

    /**
     * Orders files by ascending modified time, so after sorting the oldest files come first.
     */
    private static class ModifiedTimeComparator  implements Comparator<File> {
        @Override
        public int compare(File file1, File file2) {
            if (file1.lastModified()  > file2.lastModified()) {
                return 1;
            } else if (file1.lastModified()  == file2.lastModified()) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    public String getCacheDirPath() {
        //create the cache dir if it doesn't exist
        if (cacheDir.getParentFile() != null && !cacheDir.getParentFile().exists()) {
            cacheDir.getParentFile().mkdir();
        }
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        return cacheDir.getAbsolutePath();
    }
}
