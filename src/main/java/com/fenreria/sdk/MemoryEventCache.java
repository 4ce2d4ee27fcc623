/*
 * Keeps event lines in a StringBuilder and hands them to an upload as one batch: moveToUploading
 * snapshots and empties the buffer, then the batch is removed once sent or resumed ahead of lines
 * cached since.
 */
package com.fenreria.sdk;

import java.util.Collections;
import java.util.List;

/**
 * Cached event lines in memory, for when the disk cache can't be written: one pending "file".
 */
class MemoryEventCache implements StatsReporter.UploadLogStore {
    /**
     * The only name getLogFileNames reports; the fileName arguments below are ignored.
     */
    private static final String FILE_NAME = "memory";

    private final StringBuilder pending = new StringBuilder();
    private String uploading;

    synchronized boolean insertLog(int type, String line) {
        pending.append(line).append('\n');
        return true;
    }

    synchronized List<String> getLogFileNames() {
        return pending.length() == 0 ? Collections.<String>emptyList() : Collections.singletonList(FILE_NAME);
    }

    synchronized void clearLogs() {
        pending.setLength(0);
        uploading = null;
    }

    @Override
    public synchronized boolean moveToUploading(String fileName) {
        // Only one batch may be in flight, and an empty buffer has nothing to send.
        if (uploading != null || pending.length() == 0) {
            return false;
        }
        uploading = pending.toString();
        pending.setLength(0);
        return true;
    }

    @Override
    public synchronized String readUploading(String fileName) {
        return uploading;
    }

    @Override
    public synchronized boolean removeUploading(String fileName) {
        boolean removed = uploading != null;
        uploading = null;
        return removed;
    }

    @Override
    public synchronized boolean resume(String fileName) {
        if (uploading == null) {
            return false;
        }
        // At the front, so resumed "a\n" before newer "b\n" gives "a\nb\n".
        pending.insert(0, uploading);
        uploading = null;
        return true;
    }
}
