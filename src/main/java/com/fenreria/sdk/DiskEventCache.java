package com.fenreria.sdk;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Cached event lines on disk, one pending file per process in the Stats dir. A file being uploaded
 * carries the ".uploading" suffix until it is removed or resumed.
 */
class DiskEventCache implements StatsReporter.UploadLogStore {
    private static final String PENDING = ".log";
    private static final String UPLOADING = ".uploading";

    private final boolean mainProcess;
    private final String fileName;
    private final File dir;

    /**
     * The name (a process name) may hold any characters, so the file is named by its hash.
     */
    DiskEventCache(boolean mainProcess, String name, String dir) {
        this.mainProcess = mainProcess;
        // String.valueOf turns a null name into "null", so it still gets a file. Names with equal
        // hash codes share one file.
        this.fileName = Integer.toHexString(String.valueOf(name).hashCode()) + PENDING;
        // Only insertLog, getLogFileNames, clearLogs and moveToUploading check for a null dir.
        this.dir = dir == null ? null : new File(dir);
    }

    /**
     * Appends one line to this process's pending file; false when it can't.
     */
    synchronized boolean insertLog(int type, String line) {
        // The directory is not created here; the line is reported as not saved.
        if (dir == null || !dir.isDirectory()) {
            return false;
        }
        try {
            // Appends, so earlier lines stay; each line ends with a newline.
            FileUtils.writeStringToFile(new File(dir, fileName), line + "\n", "UTF-8", true);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Pending files: every process's in the main process, else this process's own.
     */
    synchronized List<String> getLogFileNames() {
        List<String> names = new ArrayList<>();
        String[] files = dir == null ? null : dir.list();
        if (files != null) {
            for (String file : files) {
                // Files mid-upload end in ".log.uploading", never ".log", so they are not listed
                // again.
                if (owns(file)) {
                    names.add(file);
                }
            }
        }
        return names;
    }

    synchronized void clearLogs() {
        String[] files = dir == null ? null : dir.list();
        if (files == null) {
            return;
        }
        for (String file : files) {
            // Strips the upload suffix so that a file mid-upload is cleared under the same
            // ownership rule as its pending file.
            String pending = file.endsWith(UPLOADING) ? file.substring(0, file.length() - UPLOADING.length()) : file;
            if (owns(pending)) {
                new File(dir, file).delete();
            }
        }
    }

    private boolean owns(String file) {
        // The main process claims every ".log" file, other processes' included; any other process
        // claims only its own hashed name.
        return mainProcess ? file.endsWith(PENDING) : file.equals(fileName);
    }

    @Override
    public synchronized boolean moveToUploading(String fileName) {
        // False when the rename fails, e.g. the pending file is missing.
        return dir != null && new File(dir, fileName).renameTo(new File(dir, fileName + UPLOADING));
    }

    @Override
    public synchronized String readUploading(String fileName) {
        try {
            // Null on a read failure, including when no uploading file exists.
            return FileUtils.readFileToString(new File(dir, fileName + UPLOADING), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public synchronized boolean removeUploading(String fileName) {
        return new File(dir, fileName + UPLOADING).delete();
    }

    /**
     * Back to pending; lines cached meanwhile are kept after the resumed ones.
     */
    @Override
    public synchronized boolean resume(String fileName) {
        File uploading = new File(dir, fileName + UPLOADING);
        File pending = new File(dir, fileName);
        // Nothing was cached since the move, so a rename is enough.
        if (!pending.exists()) {
            return uploading.renameTo(pending);
        }
        try {
            // Resumed lines first, then the ones cached meanwhile, so lines keep the order they
            // were written in.
            String lines = FileUtils.readFileToString(uploading, "UTF-8") + FileUtils.readFileToString(pending, "UTF-8");
            FileUtils.writeStringToFile(pending, lines, "UTF-8", false);
            return uploading.delete();
        } catch (IOException e) {
            return false;
        }
    }
}
