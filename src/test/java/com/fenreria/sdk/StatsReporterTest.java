/*
 * Robolectric tests of StatsReporter uploading events to a loopback /stats endpoint whose status
 * code is set per test through the status field. setUp clears the singleton and initializes it
 * with a config that drops events named "rejected", adds common app and version fields, and signs
 * each body with its length in an X-Sign header. Events that fail to upload are expected as files
 * under filesDir/Stats, which pendingFiles lists, and uploadCachedEvents later sends them. The
 * last test makes the reporter treat the test process as the main process, so it also uploads a
 * log kept under another name.
 */
package com.fenreria.sdk;

import static com.fenreria.sdk.TestSupport.await;
import static com.fenreria.sdk.TestSupport.respond;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class StatsReporterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set to 500 to make uploads fail and back to 200 to let them succeed; atomic because server
     * handler threads read it.
     */
    private final AtomicInteger status = new AtomicInteger(200);
    private TestSupport.Server server;
    private StatsReporter.StatsConfig config;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset(StatsReporter.class, "instance");
        server = new TestSupport.Server().on("/stats", exchange -> respond(exchange, status.get(), "ok"));
        final String url = server.url("/stats");
        config = new StatsReporter.StatsConfig() {
            @Override
            public String getUploadUrl() {
                return url;
            }

            @Override
            public String buildUploadUrl(String body) {
                return url;
            }

            @Override
            public boolean acceptEvent(StatsEvent event) {
                return !"rejected".equals(event.getName());
            }

            @Override
            public Map<String, Object> getCommonParams() {
                Map<String, Object> params = new HashMap<>();
                params.put("app", "host");
                params.put("version", 3);
                return params;
            }

            @Override
            public Map<String, String> getHeaders(String body) {
                // The first test compares this value with the length of the body the server
                // recorded after gunzipping, so the signature covers the uncompressed JSON.
                return Collections.singletonMap("X-Sign", String.valueOf(body.length()));
            }
        };
        StatsReporter.init(context, config);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static StatsEvent event(String module, String name) {
        return new StatsEvent(module, name, Collections.<String, Object>singletonMap("value", 1));
    }

    private String[] pendingFiles() {
        // list() returns null while the directory does not exist, which counts as no pending
        // files.
        String[] files = new File(context.getFilesDir(), "Stats").list();
        return files == null ? new String[0] : files;
    }

    @Test
    public void uploadEventsPostsOneGzipBodyGroupedByModule() throws Exception {
        // One of the four events is dropped by acceptEvent; a single POST is expected with the
        // common params at the top level and the other events grouped by module under
        // productItemsMap, with ads in call order (show, click) and no module field inside any
        // item.
        StatsReporter.uploadEvents(new StatsEvent[]{event("ads", "show"), event("web", "open"), event("ads", "click"),
                event("ads", "rejected")});
        await(() -> server.requests.size() == 1);

        TestSupport.Request request = server.requests.get(0);
        assertEquals("gzip", request.headers.getFirst("Content-Encoding"));
        assertEquals(String.valueOf(request.body.length()), request.headers.getFirst("X-Sign"));
        JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
        assertEquals("host", body.get("app").getAsString());
        assertEquals(3, body.get("version").getAsInt());
        JsonObject groups = body.getAsJsonObject("productItemsMap");
        assertEquals(2, groups.getAsJsonArray("ads").size());
        assertEquals("click", groups.getAsJsonArray("ads").get(1).getAsJsonObject().get("name").getAsString());
        assertEquals(1, groups.getAsJsonArray("web").get(0).getAsJsonObject().get("value").getAsInt());
        assertTrue(!groups.getAsJsonArray("web").get(0).getAsJsonObject().has("module"));
        assertTrue(!request.body.contains("rejected"));
    }

    @Test
    public void failedUploadIsCachedThenSentFromTheCache() throws Exception {
        // The 500 leaves one pending file; after switching to 200, the cached upload must resend
        // an identical body and remove the file.
        status.set(500);
        StatsReporter.uploadEvents(new StatsEvent[]{event("ads", "show")});
        await(() -> pendingFiles().length == 1);

        status.set(200);
        StatsReporter.uploadCachedEvents();
        await(() -> server.requests.size() == 2 && pendingFiles().length == 0);

        assertEquals(server.requests.get(0).body, server.requests.get(1).body);
    }

    @Test
    public void failedCachedUploadStaysPending() throws Exception {
        // cacheEvents only writes the pending file; the rejected event must still be filtered out
        // when the cache is sent.
        StatsReporter.cacheEvents(new StatsEvent[]{event("ads", "show"), event("ads", "rejected")});
        await(() -> pendingFiles().length == 1);
        String file = pendingFiles()[0];

        status.set(500);
        StatsReporter.uploadCachedEvents();
        await(() -> server.requests.size() == 1);
        // The sleep lets the failed upload finish before the check that the same file is still the
        // only pending one.
        Thread.sleep(200);
        await(() -> pendingFiles().length == 1 && pendingFiles()[0].equals(file));
        assertTrue(!server.requests.get(0).body.contains("rejected"));

        StatsReporter.clearCache();
        await(() -> pendingFiles().length == 0);
    }

    @Test
    public void theMainProcessAlsoUploadsOtherProcessesEvents() throws Exception {
        // The main process is the one whose /proc cmdline is the package name.
        String packageName = context.getPackageName();
        // exec -a gives cat the package name as its argv[0], and cat blocks on stdin, so the
        // process stays alive until destroyed.
        Process named = new ProcessBuilder("bash", "-c", "exec -a " + packageName + " cat").start();
        try {
            File cmdline = new File("/proc/" + named.pid() + "/cmdline");
            // cmdline separates arguments with NUL, so the package name followed by \0 shows that
            // the renamed process is visible.
            await(() -> readCmdline(cmdline).startsWith(packageName + "\0"));
            // Robolectric is told that this pid is the current process, and the reporter is then
            // recreated so that it reads the new pid.
            ShadowProcess.setPid((int) named.pid());
            TestSupport.reset(StatsReporter.class, "instance");
            StatsReporter.init(context, config);
            // A log under a name of its own holds one event as a JSON line, standing in for events
            // another process left.
            FileUtils.writeStringToFile(new File(context.getFilesDir(), "Stats/other.log"),
                    event("web", "open").toJson() + "\n", "UTF-8");

            StatsReporter.uploadCachedEvents();
            await(() -> server.requests.size() == 1 && pendingFiles().length == 0);
            assertTrue(server.requests.get(0).body.contains("open"));
        } finally {
            named.destroy();
        }
    }

    /**
     * Unreadable files yield empty text, so the await keeps polling instead of failing.
     */
    private static String readCmdline(File cmdline) {
        try {
            return FileUtils.readFileToString(cmdline, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
