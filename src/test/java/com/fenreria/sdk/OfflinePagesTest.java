/*
 * Robolectric tests of offline page caching against a loopback server. A page is fetched, its
 * stylesheets, scripts and images are saved (including url() images inside the CSS), and the saved
 * copies are later served through WebResourceInterceptor. Before each test the ResourceLoader and
 * OfflineResourceManager singletons are cleared and a fresh server is started with fixed paths
 * under /site. The results list collects listener and observer callbacks across threads. Other
 * tests work directly on OfflineStore (bodies, headers, expiry), on OfflineConfigStore (per-URL
 * configs, merging, observing, path checks), and on the cache trimming done when the loader is
 * first created.
 */
package com.fenreria.sdk;

import static com.fenreria.sdk.TestSupport.answer;
import static com.fenreria.sdk.TestSupport.await;
import static com.fenreria.sdk.TestSupport.respond;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class OfflinePagesTest {
    /**
     * The page references a relative stylesheet, a root-relative script and a relative image; with
     * the two url() images in CSS, that makes the five resources the first test expects.
     */
    private static final String PAGE = "<html><head><link rel=\"stylesheet\" href=\"style.css\">"
            + "<script src=\"/site/app.js\"></script></head><body><img src=\"logo.png\"></body></html>";
    /**
     * Both url() forms, bare and single-quoted, appear so that extraction from CSS is exercised
     * for each.
     */
    private static final String CSS = "body { background: url(bg.png); }\ndiv { background-image: url('tile.png'); }";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, because listener callbacks add entries from other threads while the test
     * thread reads the list.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private TestSupport.Server server;
    private String pageUrl;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset(ResourceLoader.class, "instance");
        TestSupport.reset(OfflineResourceManager.class, "instance");
        server = new TestSupport.Server()
                .on("/site/page.html", exchange -> {
                    // A conditional request that carries the ETag sent below gets 304 with an
                    // empty body, which the not-modified test relies on.
                    if ("\"p1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                        respond(exchange, 304, "");
                    } else {
                        respond(exchange, 200, PAGE, "Content-Type", "text/html; charset=UTF-8", "ETag", "\"p1\"");
                    }
                })
                .on("/site/broken.html", answer(200, "<link rel=\"stylesheet\" href=\"missing.css\"><img src=\"logo.png\">"))
                .on("/site/style.css", answer(200, CSS, "Content-Type", "text/css"))
                .on("/site/app.js", answer(200, "var a = 1;", "Content-Type", "application/javascript"))
                .on("/site/logo.png", answer(200, "LOGO", "Content-Type", "image/png"))
                .on("/site/bg.png", answer(200, "BG", "Content-Type", "image/png"))
                .on("/site/tile.png", answer(200, "TILE", "Content-Type", "image/png"));
        pageUrl = server.url("/site/page.html");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void load(String url) throws InterruptedException {
        // The size is taken before the call so that a second load in the same test waits for its
        // own callback, not the first one.
        int before = results.size();
        ResourceLoader.getInstance(context).loadResource(url, new OfflineHtmlLoader.LoadListener() {
            @Override
            public void onSuccess(String url, String html) {
                results.add("success");
            }

            @Override
            public void onFailure(String url) {
                results.add("failure");
            }
        });
        await(() -> results.size() > before);
    }

    /**
     * Reads the whole response stream and decodes it as UTF-8 for comparison with the served text.
     */
    private static String read(WebResourceResponse response) throws Exception {
        return new String(TestSupport.read(response.getData()), "UTF-8");
    }

    @Test
    public void loadSavesThePageAndEveryResource() throws Exception {
        load(pageUrl);

        assertEquals("success", results.get(0));
        OfflineConfig config = new OfflineConfigStore(context, false).getConfig(pageUrl);
        assertTrue(config.isOfflined());
        // The saved page file must hold exactly the served HTML.
        assertEquals(PAGE, FileUtils.readFileToString(new File(config.getPage().getPath()), "UTF-8"));
        for (String name : Arrays.asList("style.css", "app.js", "logo.png", "bg.png", "tile.png")) {
            OfflineConfig.ResourceConfig resource = config.getResource(server.url("/site/" + name));
            assertNotNull(name, resource);
            assertTrue(name, new File(resource.getPath()).isFile());
        }
        // Exactly five: the page's three references plus the two url() images from style.css.
        assertEquals(5, config.getResources().size());
    }

    @Test
    public void aStylesheetThatFailsStillSavesThePage() throws Exception {
        String url = server.url("/site/broken.html");
        load(url);

        OfflineConfig config = new OfflineConfigStore(context, false).getConfig(url);
        // The failed stylesheet still has a resource entry, but its path is null; the page was
        // still saved, so the interceptor answers the image with its saved bytes.
        assertNull(config.getResource(server.url("/site/missing.css")).getPath());
        WebResourceResponse logo = WebResourceInterceptor.interceptRequest(new WebView(context), server.url("/site/logo.png"), url, false);
        assertEquals("LOGO", read(logo));
    }

    @Test
    public void goingToTheBackgroundRefetchesAnExpiredPage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        load(pageUrl);
        OfflineConfigStore configs = new OfflineConfigStore(context, false);
        OfflineConfig config = configs.getConfig(pageUrl);
        // The page's update time is set back two hours and saved, so the stored copy no longer
        // counts as fresh.
        config.getPage().setUpdateTime(System.currentTimeMillis() - 2 * 60 * 60 * 1000);
        configs.saveConfig(config);

        // Building an activity and then stopping it sends the app to the background; the test
        // expects this to trigger a second request for the page and to make the config fresh
        // again.
        Robolectric.buildActivity(Activity.class).setup().stop();

        await(() -> server.count("/site/page.html") == 2 && ResourceLoader.isFresh(configs.getConfig(pageUrl)));
    }

    @Test
    public void interceptRequestServesPreparedOnlineAndCachedResponses() throws Exception {
        load(pageUrl);
        WebView webView = new WebView(context);

        OfflineResourceManager.getInstance().prepare(context, pageUrl);
        // prepare works asynchronously; Boolean.TRUE.equals also treats a null answer from isReady
        // as not ready.
        await(() -> Boolean.TRUE.equals(OfflineResourceManager.getInstance().isReady(pageUrl)));
        WebResourceResponse prepared = WebResourceInterceptor.interceptRequest(webView, pageUrl, pageUrl, true);
        assertEquals("text/html", prepared.getMimeType());
        assertEquals(PAGE, read(prepared));

        // With the flag false, the page URL gets no intercepted response, yet openStream still
        // yields the saved page.
        assertNull(WebResourceInterceptor.interceptRequest(webView, pageUrl, pageUrl, false));
        assertEquals(PAGE, new String(TestSupport.read(ResourceLoader.getInstance(context).openStream(pageUrl, null, false)), "UTF-8"));
        // A URL that differs only by its #top fragment is answered with the same page.
        WebResourceResponse online = WebResourceInterceptor.interceptRequest(webView, pageUrl + "#top", pageUrl, true);
        assertEquals(PAGE, read(online));

        // Cached resources keep their saved content type; a URL that was never saved gives null.
        WebResourceResponse css = WebResourceInterceptor.interceptRequest(webView, server.url("/site/style.css"), pageUrl, false);
        assertEquals("text/css", css.getMimeType());
        assertEquals(CSS, read(css));
        assertNull(WebResourceInterceptor.interceptRequest(webView, server.url("/site/other.css"), pageUrl, false));
    }

    @Test
    public void resourcesResolveAgainstTheirPageOrStylesheet() throws Exception {
        // The script src is made protocol-relative by cutting off "http:", so it must resolve
        // against the page's scheme; the CSS images resolve against css/min.css and so land under
        // /site/css/.
        server.on("/site/nested.html", exchange -> respond(exchange, 200, "<link rel=\"stylesheet\" href=\"css/min.css\">"
                        + "<script src=\"" + server.url("/site/app.js").substring("http:".length()) + "\"></script>"))
                .on("/site/css/min.css", answer(200, ".a{background:url(one.png)}.b{background-image:url(two.png)}"))
                .on("/site/css/one.png", answer(200, "ONE"))
                .on("/site/css/two.png", answer(200, "TWO"));
        String url = server.url("/site/nested.html");
        load(url);

        OfflineConfig config = new OfflineConfigStore(context, false).getConfig(url);
        for (String name : Arrays.asList("css/min.css", "css/one.png", "css/two.png", "app.js")) {
            OfflineConfig.ResourceConfig resource = config.getResource(server.url("/site/" + name));
            assertTrue(name, resource != null && resource.getPath() != null);
        }
    }

    @Test
    public void eachOpenedPageKeepsItsOwnConfig() throws Exception {
        String other = server.url("/site/broken.html");
        ResourceLoader loader = ResourceLoader.getInstance(context);
        // Both streams are opened before either is read, so the test checks that their configs do
        // not mix.
        InputStream first = loader.openStream(pageUrl, new HashMap<String, String>(), true);
        InputStream second = loader.openStream(other, new HashMap<String, String>(), true);
        OfflineConfigStore configs = new OfflineConfigStore(context, false);

        // Each stream is read fully and closed before the test waits for its config to appear.
        TestSupport.read(first);
        first.close();
        await(() -> configs.getConfig(pageUrl) != null);
        assertEquals(PAGE, FileUtils.readFileToString(new File(configs.getConfig(pageUrl).getPage().getPath()), "UTF-8"));
        TestSupport.read(second);
        second.close();
        await(() -> configs.getConfig(other) != null);
        // broken.html must not pick up style.css from page.html, and must record its own
        // missing.css.
        assertNull(configs.getConfig(other).getResource(server.url("/site/style.css")));
        assertNotNull(configs.getConfig(other).getResource(server.url("/site/missing.css")));
    }

    @Test
    public void aBodyCutOffMidwayFailsAndIsNotCached() throws Exception {
        server.on("/site/cut.html", exchange -> {
            // A length of 0 declares a chunked body; throwing after a partial write ends the
            // connection without the final chunk.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html><body>".getBytes("UTF-8"));
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        String url = server.url("/site/cut.html");
        InputStream stream = ResourceLoader.getInstance(context).openStream(url, new HashMap<String, String>(), true);

        // Reading must raise IOException rather than return the partial bytes as a whole body.
        try {
            TestSupport.read(stream);
            fail("a cut-off body was read as whole");
        } catch (IOException expected) {
        }
        stream.close();
        // The short sleep leaves time for any background save, and no config may exist afterwards.
        Thread.sleep(300);
        assertNull(new OfflineConfigStore(context, false).getConfig(url));
    }

    @Test
    public void notModifiedKeepsTheCachedBody() throws Exception {
        load(pageUrl);
        // The second load sends the stored ETag, gets 304, and must still succeed with the body
        // kept from the first.
        load(pageUrl);

        assertEquals(Arrays.asList("success", "success"), results);
        assertEquals("\"p1\"", server.requests.get(server.requests.size() - 1).headers.getFirst("If-None-Match"));
        // Seven requests in all: six on the first load (the page plus five resources) and one on
        // the second, so the 304 load fetched no resources again.
        assertEquals(7, server.requests.size());
        OfflineConfig config = new OfflineConfigStore(context, false).getConfig(pageUrl);
        assertEquals(PAGE, FileUtils.readFileToString(new File(config.getPage().getPath()), "UTF-8"));
    }

    @Test
    public void unreachableServerWithNothingCachedFails() throws Exception {
        String url = server.url("/site/page.html");
        // With the server closed and nothing cached for the URL, the listener must report failure.
        server.close();

        load(url);

        assertEquals("failure", results.get(0));
    }

    @Test
    public void maxAgeDecidesExpiry() throws Exception {
        // Expiry follows Cache-Control max-age, counted from a Response-Time kept in the headers
        // file in epoch seconds.
        OfflineStore store = new OfflineStore(context, new OfflineConfigStore(context, false));
        store.saveHeaders("https://a.example.com/fresh", Collections.singletonMap("Cache-Control", Arrays.asList("public, max-age=60")));
        store.saveHeaders("https://a.example.com/none", Collections.singletonMap("Content-Type", Arrays.asList("text/html")));
        long stale = System.currentTimeMillis() / 1000 - 120;
        // The headers file is written by hand, named by the cache key plus "_headers" in the cache
        // root, to set Response-Time 120 s back, which is past its 60 s max-age.
        FileUtils.writeStringToFile(new File(OfflineCacheUtils.getCacheRootDir(context),
                        OfflineCacheUtils.buildCacheKey("https://a.example.com/stale", true) + "_headers"),
                "{\"Cache-Control\":[\"max-age=60\"],\"Response-Time\":[\"" + stale + "\"]}", "UTF-8");

        // The #part fragment is ignored in the lookup; headers without max-age and a URL that was
        // never saved both count as expired.
        assertFalse(store.isCacheExpired("https://a.example.com/fresh#part"));
        assertTrue(store.isCacheExpired("https://a.example.com/none"));
        assertTrue(store.isCacheExpired("https://a.example.com/stale"));
        assertTrue(store.isCacheExpired("https://a.example.com/unknown"));
    }

    @Test
    public void resourceCacheMustMatchContentLength() throws Exception {
        OfflineStore store = new OfflineStore(context, new OfflineConfigStore(context, false));
        String url = "https://a.example.com/app.js";
        store.saveBody(url, "12345".getBytes("UTF-8"));

        // A 5-byte body against a saved Content-Length of 10 gives null; against 5 it gives the
        // 5-byte file.
        store.saveHeaders(url, Collections.singletonMap("Content-Length", Arrays.asList("10")));
        assertNull(store.findResourceCache(url));
        store.saveHeaders(url, Collections.singletonMap("Content-Length", Arrays.asList("5")));
        assertEquals(5, store.findResourceCache(url).length());
    }

    @Test
    public void saveConfigMergesWithTheStoredConfig() {
        OfflineConfigStore store = new OfflineConfigStore(context, false);
        String url = "https://a.example.com/page.html";
        // After the merge, the new page path "/p2" wins but the stored update time 3 is kept; for
        // a.js the new null path wins while the stored time 5 is kept over 0; b.js is added and
        // can be found through a URL with a fragment.
        OfflineConfig first = config(url, "/p");
        first.getPage().setUpdateTime(3);
        first.addResource("https://a.example.com/a.js", "/a", 5);
        store.saveConfig(first);

        OfflineConfig second = config(url, "/p2");
        second.addResource("https://a.example.com/a.js", null, 0);
        second.addResource("https://a.example.com/b.js", "/b", 7);
        store.saveConfig(second);

        OfflineConfig merged = store.getConfig(url);
        assertEquals("/p2", merged.getPage().getPath());
        assertEquals(3, merged.getPage().getUpdateTime());
        assertNull(merged.getResource("https://a.example.com/a.js").getPath());
        assertEquals(5, merged.getResource("https://a.example.com/a.js").getUpdateTime());
        assertEquals("/b", merged.getResource("https://a.example.com/b.js#x").getPath());
    }

    @Test
    public void configObserverReportsSavedAndDeletedConfigs() throws Exception {
        // Unlike the other stores, which pass false, this one uses the one-argument constructor,
        // and the listener is expected to hear of the config file named by toConfigFileName.
        OfflineConfigStore store = new OfflineConfigStore(context);
        store.setListener(new OfflineConfigStore.ConfigListener() {
            @Override
            public void onConfigCreated(String fileName) {
                results.add("created " + fileName);
            }

            @Override
            public void onConfigUpdated(String fileName) {
                results.add("updated " + fileName);
            }

            @Override
            public void onConfigDeleted(String fileName) {
                results.add("deleted " + fileName);
            }
        });
        String url = "https://a.example.com/page.html";
        String fileName = OfflineConfigStore.toConfigFileName(url);

        store.saveConfig(config(url, "/p"));
        // Notifications arrive asynchronously, so each one is awaited.
        await(() -> results.contains("created " + fileName));
        store.deleteConfig(url);
        await(() -> results.contains("deleted " + fileName));
    }

    @Test
    public void checkResourcePathsClearsMissingFiles() throws Exception {
        OfflineStore offline = new OfflineStore(context, new OfflineConfigStore(context, false));
        String url = "https://a.example.com/page.html";
        String path = offline.saveBody(url, "<html></html>".getBytes("UTF-8"));
        offline.saveHeaders(url, new HashMap<String, List<String>>());
        OfflineConfig config = config(url, path);
        // The page path points at a saved file, while the gone.js path points at a file that was
        // never written.
        config.addResource("https://a.example.com/gone.js", path + ".gone", 1);

        // The first check returns false and clears only the missing path; the second finds nothing
        // to clear and returns true.
        assertFalse(OfflineConfigStore.checkResourcePaths(config));
        assertEquals(path, config.getPage().getPath());
        assertNull(config.getResource("https://a.example.com/gone.js").getPath());
        assertTrue(OfflineConfigStore.checkResourcePaths(config));
    }

    @Test
    public void startingTheLoaderTrimsTheCache() throws Exception {
        // Three 4 MiB pages are saved, each with a config, plus one body that no config refers to;
        // creating the loader is expected to delete that body and drop the two oldest pages while
        // keeping the newest one and its file.
        OfflineConfigStore configs = new OfflineConfigStore(context, false);
        OfflineStore store = new OfflineStore(context, configs);
        String[] urls = {"https://a.example.com/old", "https://a.example.com/mid", "https://a.example.com/new"};
        for (int i = 0; i < urls.length; i++) {
            String path = store.saveBody(urls[i], new byte[0]);
            try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
                // setLength grows the empty file to 4 MiB without writing data, 12 MiB over the
                // three pages.
                file.setLength(4 * 1024 * 1024);
            }
            store.saveHeaders(urls[i], new HashMap<String, List<String>>());
            configs.saveConfig(config(urls[i], path));
            // Modification times of 1,000,000, 2,000,000 and 3,000,000 ms order the files old,
            // mid, new.
            assertTrue(new File(path).setLastModified(1000000L * (i + 1)));
        }

        File unused = new File(store.saveBody("https://a.example.com/unused", new byte[1]));

        // Nothing is awaited after this call, so the trim must be complete by the time getInstance
        // returns.
        ResourceLoader.getInstance(context);

        assertFalse(unused.exists());
        assertNull(configs.getConfig(urls[0]));
        assertNull(configs.getConfig(urls[1]));
        assertNotNull(configs.getConfig(urls[2]));
        assertTrue(new File(configs.getConfig(urls[2]).getPage().getPath()).exists());
    }

    /**
     * Builds a config whose page entry has the config's own URL and the given path; the tests add
     * resources themselves.
     */
    private static OfflineConfig config(String url, String path) {
        OfflineConfig config = new OfflineConfig();
        config.setUrl(url);
        OfflineConfig.ResourceConfig page = new OfflineConfig.ResourceConfig();
        page.setUrl(url);
        page.setPath(path);
        config.setPage(page);
        return config;
    }
}
