/*
 * Collects stats events and posts them to a server as gzip-compressed JSON. Events that fail to
 * send are kept in a disk cache, or in a memory cache when the disk write fails, for a later
 * upload. One static instance created by init holds the config, both caches and two executors. A
 * single-thread executor orders cache writes, clears and disk file listing, while a cached thread
 * pool runs the network uploads. Live events go out through UploadEventsTask, and cached log files
 * go out through UploadFileTask. Every public entry point does nothing until init has run.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class StatsReporter {

    /**
     * Set by the first init call and never replaced, so later init calls are ignored even if their
     * config differs.
     */
    private static StatsReporter instance;
    private final StatsConfig config;
    /**
     * Runs tasks one at a time in submission order, so a clear queued after inserts runs after
     * them, and disk listing sees every earlier write.
     */
    private final ExecutorService serialExecutor;
    /**
     * Unbounded cached pool, so any number of upload tasks can run in parallel.
     */
    private final ExecutorService threadPool;
    private final MemoryEventCache memoryCache;
    private final DiskEventCache diskCache;

    /**
     * Only the first call has an effect. param must be non-null because the constructor reads
     * getUploadUrl from it.
     */
    public static void init(Context context, StatsConfig param) {
        if (instance == null) {
            instance = new StatsReporter(context, param);
        }
    }

    /**
     * buildUploadUrl(null) is called here only to check that the config gives a non-empty URL.
     * Each cached file then gets its own upload task in the pool.
     */
    public static void uploadCachedEvents() {
        if (!isInitialized()) {
            return;
        }
        if (instance.config == null || TextUtils.isEmpty(instance.config.buildUploadUrl(null))) {
            Log.e("Stats", "startUpload, request url is empty.");
            return;
        }
        // Memory cache files are listed on the caller's thread. Disk files are listed on the
        // serial executor, after any queued disk writes.
        for (String cacheFileName : instance.memoryCache.getLogFileNames()) {
            instance.threadPool.execute(new UploadFileTask(instance.config, instance.memoryCache, cacheFileName));
        }

        instance.serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (String diskFileName : instance.diskCache.getLogFileNames()) {
                    instance.threadPool.execute(new UploadFileTask(instance.config, instance.diskCache, diskFileName));
                }
            }
        });
    }

    /**
     * 仅缓存到自定义目录
     * @param events 数据
     */
    public static void cacheEvents(final StatsEvent[] events) {
        // Writes happen later on the serial executor, so this returns at once. The array is read
        // at that later time.
        if (!isInitialized()) {
            return;
        }
        instance.serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (StatsEvent event : events) {
                    cacheEvent(event);
                }
            }
        });
    }

    /**
     * 上报到服务器
     * @param events 数据
     */
    public static void uploadEvents(StatsEvent[] events) {
        // Filters with acceptEvent on the caller's thread, then sends all accepted events as one
        // request from the pool. An empty batch is skipped by the task.
        if (!isInitialized()) {
            return;
        }
        List<StatsEvent> validEvents = new ArrayList<>();
        for (StatsEvent e : events) {
            if (!isEventValid(e)) {
                Log.w("Stats", "event not insert: " + e.getName());
                continue;
            }
            validEvents.add(e);
        }

        instance.threadPool.execute(new UploadEventsTask(instance.config, validEvents.toArray(new StatsEvent[0])));
    }

    /**
     * When the config gives no upload url, the process name read from /proc is passed to the disk
     * cache instead. The disk cache is told it is in the main process only when the process name
     * equals the package name.
     */
    private StatsReporter(Context context, StatsConfig param) {
        this.config = param;
        // May be null when neither candidate directory can be created.
        String statsDir = getStatsDir(context);

        memoryCache = new MemoryEventCache();
        String processName = readProcessName();
        String statsUrl = param.getUploadUrl();
        if (statsUrl == null) {
            statsUrl = processName;
        }
        // The process counts as main only when its name equals the package name. When the process
        // name can't be read it is null, and the test is false.
        boolean mainProcess = TextUtils.equals(processName, context.getPackageName());
        diskCache = new DiskEventCache(mainProcess, statsUrl, statsDir);
        serialExecutor = Executors.newSingleThreadExecutor();
        threadPool = Executors.newCachedThreadPool();
    }

    /**
     * Tries files/Stats first and falls back to Stats under the external cache dir. Returns null
     * only when the fallback can't be made a directory.
     */
    private static String getStatsDir(Context context) {
        File file = new File(context.getFilesDir() + File.separator + "Stats");
        if (!file.exists() || !file.isDirectory()) {
            if (file.mkdirs()) {
                // The second argument false grants read and execute access to all users, not just
                // the owner. This runs only for directories created here.
                file.setReadable(true, false);
                file.setExecutable(true, false);
            }
        }
        // Reached when files/Stats is still not a directory after the attempt to create it.
        if (!file.isDirectory()) {
            file = new File(context.getExternalCacheDir() + File.separator + "Stats");
            if (!file.exists() || !file.isDirectory()) {
                if (!file.mkdirs()) {
                    return null;
                }
                file.setReadable(true, false);
                file.setExecutable(true, false);
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * 上传到服务器数据的外层结构
     */
    private static String buildPayload(StatsConfig config, JsonElement[] events) {
        // Common params become top-level properties. Values that are not String, Boolean, Number
        // or Character are skipped.
        JsonObject result = new JsonObject();
        Map<String, Object> commonParams = config.getCommonParams();
        for (Map.Entry<String, Object> item : commonParams.entrySet()) {
            String key = item.getKey();
            Object value = item.getValue();
            if (value instanceof String) {
                result.addProperty(key, (String) value);
            } else if (value instanceof Boolean) {
                result.addProperty(key, (Boolean) value);
            } else if (value instanceof  Number) {
                result.addProperty(key, (Number) value);
            } else if (value instanceof Character) {
                result.addProperty(key, (Character) value);
            }
        }

        Map<String, JsonArray> productItems = new HashMap<>();
        for (JsonElement element : events) {
            // Events are grouped by their "module" value, which is removed from each event.
            // Example: events e1 and e3 with module "a" and e2 with "b" give productItemsMap
            // {"a":[e1,e3],"b":[e2]}, with the module keys in HashMap order.
            try {
                if (element.isJsonObject()) {
                    JsonObject object = element.getAsJsonObject();
                    // An object without a string "module" throws here and is dropped. Elements
                    // that are not objects are skipped without error.
                    String module = object.get("module").getAsString();
                    object.remove("module");
                    JsonArray array = productItems.get(module);
                    if (array == null) {
                        array = new JsonArray();
                        productItems.put(module, array);
                    }
                    array.add(object);
                }
            } catch (Exception e) {

            }
        }
        JsonObject productItemsMap = new JsonObject();
        for (Map.Entry<String, JsonArray> entry : productItems.entrySet()) {
            productItemsMap.add(entry.getKey(), entry.getValue());
        }
        result.add("productItemsMap", productItemsMap);
        return result.toString();
    }

    /**
     * Events whose toJson throws are left out of the payload.
     */
    private static String eventsPayload(StatsConfig config, StatsEvent[] events) {
        List<JsonElement> data = new LinkedList<>();
        for (StatsEvent e : events) {
            try {
                data.add(e.toJson());
            } catch (Exception ignored) {

            }
        }
        return buildPayload(config, data.toArray(new JsonElement[0]));
    }

    /**
     * Each line is parsed as one JSON value. Lines that fail to parse are dropped, and values that
     * are not objects are then skipped by buildPayload.
     */
    private static String linesPayload(StatsConfig config, String[] lines) {
        List<JsonElement> events = new LinkedList<>();
        for (String line : lines) {
            try {
                events.add(new JsonParser().parse(line));
            } catch (Exception e) {

            }
        }
        return buildPayload(config, events.toArray(new JsonElement[0]));
    }

    /**
     * Sends one batch. On a non-200 status or any exception, the whole batch goes back through
     * cacheEvents, where acceptEvent filters it again.
     */
    private static class UploadEventsTask implements Runnable {

        private final StatsConfig config;
        private final StatsEvent[] events;

        public UploadEventsTask(StatsConfig config, StatsEvent[] events) {
            this.config = config;
            this.events = events;
        }

        @Override
        public void run() {
            try {
                if (events.length == 0) {
                    return;
                }
                String body = eventsPayload(config, events);
                // getBytes() uses the platform default charset, which is UTF-8 on Android,
                // matching the Content-Type header.
                byte[] bytes = body.getBytes();
                byte[] zipBytes = gzip(bytes);

                // The URL and the extra headers are computed from the uncompressed JSON text, so
                // they may depend on the exact body being sent.
                String url = config.buildUploadUrl(body);
                HttpClient.HttpRequestBuilder builder = new HttpClient.HttpRequestBuilder(url);
                builder.addHeader("Content-Type", "application/json;charset=UTF-8");
                // When gzip returns null, the raw bytes are sent without the Content-Encoding
                // header.
                if (zipBytes != null) {
                    builder.setBody(zipBytes);
                    builder.addHeader("Content-Encoding", "gzip");
                } else {
                    builder.setBody(bytes);
                }
                Map<String, String> headers = config.getHeaders(body);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        builder.addHeader(header.getKey(), header.getValue());
                    }
                }
                HttpClient.Response<String> response = builder.build().post();

                // Only status 200 counts as success; any other code, such as 204, re-caches the
                // batch.
                if (response.statusCode != 200) {
                    cacheEvents(events);
                    Log.e("Stats", "UploadStats, upload failed: " + response.statusCode + ", saveEvents2Store.");
                }
            } catch (Exception e) {
                cacheEvents(events);
                Log.e("Stats", "UploadStats, upload failed: " + e.getMessage() + ", saveEvents2Store.");
            }
        }
    }

    /**
     * Runs on the serial executor through cacheEvents. Rejected events are logged and dropped. An
     * accepted event is stored as its JSON string.
     */
    private static void cacheEvent(StatsEvent event) {
        if (!isInitialized()) {
            return;
        }
        if (!isEventValid(event)) {
            Log.w("Stats", "event not insert: " + event.getName());
            return;
        }

        String data = event.toJson().toString();
        if (!instance.diskCache.insertLog(0, data)) {
            Log.e("Stats", "disk log cache insert error");
            // 磁盘缓存写入失败时，改写入另一个缓存
            instance.memoryCache.insertLog(0, data);
        }
    }

    private static boolean isInitialized() {
        if (instance == null) {
            Log.e("FenreRia", "Stats not initialized.");
            return false;
        }
        return true;
    }

    /**
     * Handles one cached log file. The file is marked as uploading, read and posted, then removed
     * on HTTP 200. On any other status or exception it is restored with resume, so a later
     * uploadCachedEvents sends it again.
     */
    private static class UploadFileTask implements Runnable {

        private final StatsConfig config;
        private final UploadLogStore store;
        private final String fileName;

        public UploadFileTask(StatsConfig config, UploadLogStore store, String fileName) {
            this.config = config;
            this.store = store;
            this.fileName = fileName;
        }

        @Override
        public void run() {
            // 将文件重命名，标记开始上传
            store.moveToUploading(fileName);

            try {
                // 读取文件是否正常
                String content = store.readUploading(fileName);
                // When the read returns null, nothing is sent and the file is neither removed nor
                // resumed.
                if (content != null) {
                    // The file is split on newlines, and each line is parsed as one event.
                    String[] lines = content.split("\n");
                    String body = linesPayload(config, lines);
                    byte[] bytes = body.getBytes();
                    byte[] zipBytes = gzip(bytes);

                    String url = config.buildUploadUrl(body);
                    HttpClient.HttpRequestBuilder builder = new HttpClient.HttpRequestBuilder(url);
                    builder.addHeader("Content-Type", "application/json;charset=UTF-8");
                    if (zipBytes != null) {
                        builder.setBody(zipBytes);
                        builder.addHeader("Content-Encoding", "gzip");
                    } else {
                        builder.setBody(bytes);
                    }
                    Map<String, String> headers = config.getHeaders(body);
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            builder.addHeader(header.getKey(), header.getValue());
                        }
                    }
                    HttpClient.Response<String> response = builder.build().post();

                    // A 200 deletes the uploading file. Any other code restores it and logs the
                    // status together with the response body.
                    if (response.statusCode == 200) {
                        store.removeUploading(fileName);
                    } else {
                        boolean resumeStatus = store.resume(fileName);
                        Log.e("Stats", fileName + ", upload failed: " + response.statusCode + response.body + ", resume file name: " + resumeStatus);
                    }
                }
            } catch (Exception e) {
                boolean resumeStatus = store.resume(fileName);
                Log.e("Stats", fileName + ", upload failed: " + e.getMessage() + ", resume file name: " + resumeStatus);
            }
        }
    }

    /**
     * Gzip压缩
     * @param bytes 原始字节数组
     * @return gzip压缩后的数据
     */
    private static byte[] gzip(byte[] bytes) {
        // Closing the gzip stream writes the gzip trailer, so the stream must be closed before the
        // bytes are read. Any failure returns null, and callers then send the data uncompressed.
        ByteArrayOutputStream bos = null;
        GZIPOutputStream gzip = null;
        try {
            bos = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(bos);
            gzip.write(bytes);
            gzip.flush();
            gzip.close();

            return bos.toByteArray();
        } catch (Exception e) {
            Log.e("Stats", e.getMessage());
            return null;
        } finally {
            try {
                if (gzip != null) {
                    gzip.close();
                }
            } catch (Exception e) {
                Log.e("Stats", e.getMessage());
            }
        }
    }

    /**
     * 读取进程名称
     */
    private static String readProcessName() {
        try {
            //读取Linux目录: proc/pid/cmdline
            File file = new File("/proc/" + android.os.Process.myPid() + "/cmdline");
            BufferedReader reader = new BufferedReader(new FileReader(file));
            // The first line of /proc/<pid>/cmdline holds the process name. trim strips leading
            // and trailing characters at or below space, including NUL bytes. An empty file makes
            // readLine return null, and the resulting exception gives null.
            String processName = reader.readLine().trim();
            reader.close();
            return processName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Needs a non-null instance, so callers must check isInitialized first.
     */
    private static boolean isEventValid(StatsEvent event) {
        return instance.config.acceptEvent(event);
    }

    /**
     * buildUploadUrl receives the JSON body when a request is built, and null from the emptiness
     * check in uploadCachedEvents. getUploadUrl is read only once, by the constructor.
     */
    public interface StatsConfig {

        String getUploadUrl();

        String buildUploadUrl(String body);

        boolean acceptEvent(StatsEvent event);

        Map<String, Object> getCommonParams();

        Map<String, String> getHeaders(String body);
    }

    /**
     * Queued on the serial executor, so it runs after cache writes already submitted and before
     * later ones.
     */
    public static void clearCache() {
        if (!isInitialized()) {
            return;
        }
        instance.serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                instance.memoryCache.clearLogs();
                instance.diskCache.clearLogs();
            }
        });
    }

    /**
     * Both caches implement this interface. UploadFileTask calls moveToUploading, then
     * readUploading, and then either removeUploading or resume.
     */
    interface UploadLogStore {

        /**
         * 尝试将已上传的log文件重命名，返回是否成功
         */
        boolean moveToUploading(String fileName);

        /**
         * 尝试读取标记文件(上传中)中的log
         */
        String readUploading(String fileName);

        /**
         * 上传成功后移除标记文件
         *
         * @return 是否成功
         */
        boolean removeUploading(String fileName);

        /**
         * 恢复标记文件为未上传状态
         *
         * @return 是否成功
         */
        boolean resume(String fileName);
    }
}
