/*
 * Serves pages and their resources from a disk cache, using the network and filling the cache from
 * the bytes a caller reads. openHtml answers only from the cache, when the page's saved headers
 * are unexpired or its config is fresh. openHtmlStream fetches through HttpClient2: a 304 is
 * served from the cache, and a 2xx body is wrapped in a PrefetchInputStream that reads ahead on
 * its own thread, or in a CachingStream that keeps every byte read and on close stores the body, a
 * page config and the resources parsed from it. readResourceFromCache finds resource files through
 * that saved config.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;

public class HtmlCacheLoader {
    private static final String TAG = "HtmlCacheLoader";

    /**
     * Replaced by each openHtmlStream call; when set, every cache hit in readHtmlFromCache records
     * the page's URL and file path in it.
     */
    private OfflineConfig currentConfig;
    private Context context;
    private OfflineConfigStore configStore;
    private HttpClient2 requester;
    private OfflineStore offlineStore;

    public HtmlCacheLoader(Context context, OfflineConfigStore configStore, HttpClient2 requester, OfflineStore offlineStore) {
        this.context = context;
        this.configStore = configStore;
        this.requester = requester;
        this.offlineStore = offlineStore;
    }

    /**
     * Builds the resource list of a freshly cached page: each URL parsed from the HTML reuses its
     * entry from the config saved earlier under this URL if there is one, otherwise gets a new
     * entry. The whole config is then saved.
     */
    private void saveConfigEntries(OfflineConfig pageConfig, String url, byte[] htmlBody) {
        Set<String> resources = OfflineHtmlLoader.parseHtmlResources(url, htmlBody, null);
        OfflineConfig config = configStore.getConfig(url);
        for (String resource : resources) {
            OfflineConfig.ResourceConfig resourceConfig = new OfflineConfig.ResourceConfig();
            resourceConfig.setUrl(resource);

            OfflineConfig.ResourceConfig oldResourceConfig = null;
            if (config != null) {
                oldResourceConfig = config.getResource(resource);
            }

            if (oldResourceConfig != null) {
                pageConfig.putResource(resource, oldResourceConfig);
            } else {
                // New entries have no path, so readResourceFromCache returns null for them until a
                // path is filled in.
                pageConfig.addResource(resource, null, 0);
            }
        }

        configStore.saveConfig(pageConfig);
    }

    private InputStream readHtmlFromCache(String url) {
        File cacheFile = offlineStore.getCacheFile(url);
        // Missing, non-regular and zero-length files all count as no cache, so an empty body is
        // never served.
        if (cacheFile == null
                || !cacheFile.exists()
                || !cacheFile.isFile()
                || cacheFile.length() == 0) {
            return null;
        }

        try {
            InputStream input = new FileInputStream(cacheFile);

            if (currentConfig != null) {
                OfflineConfig.ResourceConfig rs = new OfflineConfig.ResourceConfig();
                rs.setUrl(url);
                rs.setPath(cacheFile.getPath());
                currentConfig.setPage(rs);
            }

            // touchFile runs on every cache hit; trimCache removes pages in last-modified order.
            OfflineCacheUtils.touchFile(cacheFile);
            return input;
        } catch (Exception e) {
            // Any failure opening the file is logged and treated as a miss.
            e.printStackTrace();
        }

        return null;
    }

    private InputStream readHtmlFromNetwork(String url, Map<String, String> headers, boolean shouldCache) {
        final int timeout = 5000;
        HttpResponse response = requester.fetchHtml(context, url, headers, timeout);

        // No response at all falls back to the cache, whether or not it has expired.
        if (response == null) {
            return readHtmlFromCache(url);
        }

        Map<String, List<String>> responseHeaders = response.getHeaders();
        if (response.getStatusCode() == 304) { // 未修改，直接走缓存啦
            InputStream cacheInput = readHtmlFromCache(url);
            if (cacheInput != null) { // 刷新下时间
                // Only when the cached body exists are the new headers written and the page's
                // update time set to now; saveHeaders keeps the Response-Time already on file.
                offlineStore.saveHeaders(url, responseHeaders);
                OfflineConfig config = configStore.getConfig(url);
                if (config != null && config.getPage() != null) {
                    config.getPage().setUpdateTime(System.currentTimeMillis());
                    configStore.saveConfig(config);
                }
            }

            // The 304 response is closed either way, and the result is null when no cached body
            // exists.
            response.close();
            return cacheInput;
        }

        // Any 2xx code counts as success; every other code, redirects included, closes the
        // response and gives null.
        if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
            InputStream htmlInput = response.getBody();
            if (htmlInput == null) {
                response.close();
                return null;
            }

            if (shouldCache) {
                // Headers are written before the body is read, so they are on disk even if the
                // body never gets cached.
                offlineStore.saveHeaders(url, responseHeaders);
                return new CachingStream(url, response);
            }

            // Without caching the body is still read ahead on a background thread, just not kept.
            return new PrefetchInputStream(response);
        }

        response.close();
        return null;
    }

    public InputStream openHtml(String url) {
        // Only the cache is consulted here; the network is never used.
        boolean isExpired = offlineStore.isCacheExpired(url);
        if (!isExpired) {
            InputStream cacheInput = readHtmlFromCache(url);
            if (cacheInput != null) {
                return cacheInput;
            }
        }

        OfflineConfig config = configStore.getConfig(url);
        // Even with expired or missing headers, the page is served when ResourceLoader.isFresh
        // accepts its saved config.
        if (ResourceLoader.isFresh(config)) {
            InputStream input = readHtmlFromCache(url);
            if (input != null)
                return input;
        }

        return null;
    }

    /**
     * 读取具体加载的资源，所有的位图资源，css、基础js资源在这里，不做网络请求
     */
    public InputStream readResourceFromCache(String url, String resourceUrl) {
        // A resource is found only if it was listed when the page was cached and its entry has a
        // file path.
        OfflineConfig config = configStore.getConfig(url);
        if (config == null) {
            return null;
        }

        OfflineConfig.ResourceConfig resource = config.getResource(resourceUrl);
        if (resource == null) {
            Log.e(TAG, String.format("readResourceFromCache error: not found resource '%s' in html '%s", resourceUrl, url));
            return null;
        }

        String resPath = resource.getPath();
        if (resPath == null) {
            Log.e(TAG, "readResourceFromCache error: not found cache.");
            return null;
        }

        File file = new File(resPath);
        // A missing, non-regular or empty file is treated as absent.
        if (!file.exists() || !file.isFile() || file.length() == 0) {
            return null;
        }

        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Starts a fresh OfflineConfig keyed by the normalized URL on every call; a CachingStream
     * keeps a config of its own page, so one still in flight from an earlier call writes only
     * into that.
     */
    public InputStream openHtmlStream(String url, Map<String, String> headers, boolean shouldCache) {
        currentConfig = new OfflineConfig();
        currentConfig.setUrl(UrlUtils.normalizeUrl(url));
        return readHtmlFromNetwork(url, headers, shouldCache);
    }


    /**
     * Reads a response body on a background thread into a queue of chunks, while read() hands out
     * their bytes one at a time and waits when the queue is empty. Reader and consumer meet on
     * lock: the reader notifies after each chunk and at the end, and sourceDone and sourceFailed
     * record how the body ended.
     */
    public static class PrefetchInputStream extends InputStream {
        private LinkedBlockingDeque<Chunk> chunks;
        private InputStream source;
        /**
         * Index of the last byte returned from currentChunk; -1 means none yet.
         */
        private int chunkOffset;
        private Chunk currentChunk;
        private int cachedCount = 0;
        private final Object lock = new Object();
        private int readCount;
        private boolean sourceDone = false;
        protected boolean sourceFailed = false;

        private volatile Thread readerThread;

        private HttpResponse response;

        public PrefetchInputStream(HttpResponse response) {
            this.chunks = new LinkedBlockingDeque<Chunk>();
            this.response = response;
            this.source = response.getBody();
            readerThread = new Thread(new SourceReader(), "Source reader for ");
            readerThread.start();
        }

        private void prepareReadBuffer() {
            // A chunk is used up once chunkOffset reaches its last index: for a 3-byte chunk the
            // offset goes -1, 0, 1, 2, and at 2 the next queued chunk is taken.
            boolean bufferIsFull = currentChunk == null || chunkOffset >= currentChunk.getLength() - 1;
            if (bufferIsFull && chunks.size() > 0) {
                chunkOffset = -1;
                currentChunk = chunks.removeFirst();
            }
        }

        private int readChunkByte() {
            prepareReadBuffer();
            if (currentChunk != null) {
                if (chunkOffset < currentChunk.getLength() - 1) {
                    readCount++;
                    int b = currentChunk.getData()[++chunkOffset] & 0xff;
                    return b;
                }
            }

            return -1;
        }

        private void readSource() {
            while (true) {
                // The lock is held across each blocking read, so a consumer can take it only
                // between reads.
                synchronized (lock) {
                    // A new array per read, since each Chunk keeps a reference to its own array.
                    byte[] buff = new byte[1024];
                    int count;
                    try {
                        count = source.read(buff);
                    } catch (IOException e) {
                        // A read error ends the stream as failed: once the chunks read before it
                        // are used up, the consumer gets an IOException instead of -1.
                        sourceFailed = true;
                        sourceDone = true;
                        lock.notify();
                        break;
                    }

                    // close() may drop the list meanwhile; reading then stops.
                    LinkedBlockingDeque<Chunk> target = chunks;
                    if (count > 0 && target != null) {
                        target.addLast(new Chunk(buff, count));
                        cachedCount += count;
                        lock.notify();
                    } else {
                        // A count of 0 or -1 ends the stream normally, as does a dropped chunk
                        // list.
                        sourceDone = true;
                        lock.notify();
                        break;
                    }
                }
            }
        }

        private void releaseBuffers() {
            this.chunks = null;
            this.currentChunk = null;
        }

        public Map<String, List<String>> getHeaders() {
            if (response == null) {
                return null;
            }

            return response.getHeaders();
        }

        public void close() throws IOException {
            super.close();
            releaseBuffers();
            try {
                source.close();
            } catch (Exception e) {
            }
            try {
                response.close();
            } catch (Exception e) {
            }
        }

        public int read() throws IOException {
            if (chunks == null) {
                return -1;
            }

            int next = readChunkByte();
            if (next >= 0) {
                return next;
            }

            synchronized (lock) {
                // Waits once, for the reader's next chunk or its end; the byte is then retried
                // below.
                if (!sourceDone) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            next = readChunkByte();
            if (next >= 0) {
                return next;
            }

            // A failed source throws on this and every later call, since buffers are not released
            // on that path.
            if (sourceFailed) {
                throw new IOException("The response body could not be read to its end.");
            }

            if (sourceDone) {
                // After a normal end the buffers are released, so later calls return -1 at once.
                releaseBuffers();
            }

            return -1;
        }

        /**
         * data may be longer than length; only its first length bytes are valid.
         */
        private static class Chunk {
            private byte[] data;
            private int length;

            public Chunk(byte[] data, int length) {
                this.data = data;
                this.length = length;
            }

            public int getLength() {
                return this.length;
            }

            public byte[] getData() {
                return this.data;
            }
        }

        private class SourceReader implements Runnable {
            public void run() {
                readSource();
            }
        }
    }

    /**
     * An inner class, so it uses the loader's offlineStore and saveConfigEntries. Every byte
     * read() returns is copied into buffer, and the bulk read methods inherited from InputStream
     * go through read(), so their bytes are copied too. close() then decides whether the copy is
     * saved.
     */
    public class CachingStream extends PrefetchInputStream {
        private int bufferedCount = 0;
        // 支持自动扩容
        private byte[] buffer;
        private long expectedLength;
        private String url;
        private final OfflineConfig pageConfig = new OfflineConfig();

        public CachingStream(String url, HttpResponse response) {
            super(response);
            this.url = url;
            pageConfig.setUrl(UrlUtils.normalizeUrl(url));
            this.expectedLength = response.getContentLength();
            this.buffer = new byte[10 * 1024];
        }

        private void appendByte(byte b) {
            // Grows by 4 KiB whenever full: the first 10240 bytes fit, and byte 10241 grows it to
            // 14336.
            if (bufferedCount >= buffer.length) {
                int newLength = buffer.length + 4 * 1024;
                buffer = Arrays.copyOf(buffer, newLength);
            }
            buffer[bufferedCount++] = b;
        }

        private void saveOfflineCache() {
            // Saves only when the length is unknown (-1) or exactly matches Content-Length, so a
            // body the caller did not read to the end is not cached; nor is one cut off by a read
            // error.
            if (sourceFailed || !(expectedLength == -1 || expectedLength == bufferedCount)) {
                return;
            }

            if (0 == bufferedCount) {
                return;
            }

            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // After close(), read() returns -1, so the buffer no longer grows while this
                    // copy is taken.
                    byte[] body = Arrays.copyOf(buffer, bufferedCount);
                    // 写文件缓存
                    String localPath = offlineStore.saveBody(url, body);

                    // 写配置
                    OfflineConfig.ResourceConfig rs = new OfflineConfig.ResourceConfig();
                    rs.setUrl(url);
                    rs.setPath(localPath);
                    rs.setCreateTime(System.currentTimeMillis());
                    rs.setUpdateTime(System.currentTimeMillis());
                    pageConfig.setPage(rs);

                    // Runs on this background thread, so the config is saved after close() has
                    // returned.
                    saveConfigEntries(pageConfig, url, body);
                }
            }.start();
        }

        @Override
        public void close() throws IOException {
            // Buffers are released first; saving uses only this stream's own copy.
            super.close();
            saveOfflineCache();
        }

        @Override
        public int read() throws IOException {
            int next = super.read();
            if (next >= 0) {
                appendByte((byte) next);
            }

            return next;
        }

    }
}
