/*
 * Robolectric tests for AssetDownloader and AssetCache against a local TestSupport.Server. Two
 * requests for one URL share a single fetch, and the saved file then serves later callers from the
 * cache. Failures reach onDownloadError and leave no file behind, a removed callback hears
 * nothing, and saving past the cache size limit deletes the oldest files. setUp resets both
 * singletons' instance fields so that each test starts fresh, and tearDown stops the server.
 */
package com.fenreria.sdk;

import static com.fenreria.sdk.TestSupport.answer;
import static com.fenreria.sdk.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AssetDownloaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A thread-safe list, because the test thread polls it through await while download callbacks
     * add to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private TestSupport.Server server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset(AssetCache.class, "instance");
        TestSupport.reset(AssetDownloader.class, "instance");
        server = new TestSupport.Server();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Records each result as the name plus " error" or plus the saved path, so tests can tell
     * callers apart and compare paths.
     */
    private AssetDownloader.DownloadCallback callback(final String name) {
        return new AssetDownloader.DownloadCallback() {
            @Override
            public void onDownloadError(String url) {
                events.add(name + " error");
            }

            @Override
            public void onDownloadSuccess(String url, String filePath) {
                events.add(name + " " + filePath);
            }
        };
    }

    @Test
    public void oneRequestServesEveryCallerThenTheCache() throws Exception {
        server.on("/banner.png", answer(200, "PNGDATA"));
        String url = server.url("/banner.png?v=1");
        AssetDownloader downloader = AssetDownloader.getInstance();

        downloader.download(context, url, callback("a"));
        downloader.download(context, url, callback("b"));
        // Checked right away: the first fetch is still in flight when the second caller joins it.
        assertTrue(downloader.isDownloading(url));
        await(() -> events.size() == 2);

        // The count is kept by path, so the ?v=1 query still counts here; a single hit shows that
        // both callers shared one request.
        assertEquals(1, server.count("/banner.png"));
        assertFalse(downloader.isDownloading(url));
        // substring(2) drops the "a " prefix to leave the path, and "b" must have received the
        // same file.
        String path = events.get(0).substring(2);
        assertEquals("b " + path, events.get(1));
        assertTrue(path.endsWith(".png"));
        assertArrayEquals("PNGDATA".getBytes("UTF-8"), Files.readAllBytes(new File(path).toPath()));

        // Checked without await, so the cached answer must arrive synchronously, and the server
        // count stays at 1.
        downloader.download(context, url, callback("c"));
        assertEquals("c " + path, events.get(2));
        assertEquals(1, server.count("/banner.png"));
    }

    @Test
    public void failuresReachOnDownloadErrorAndLeaveNoTempFile() throws Exception {
        server.on("/missing.png", answer(404, "no"));
        AssetDownloader downloader = AssetDownloader.getInstance();

        downloader.download(context, server.url("/missing.png"), callback("404"));
        // A file: URL is expected to fail too, not to be copied into the cache.
        downloader.download(context, "file:///sdcard/local.png", callback("file"));
        await(() -> events.size() == 2);

        assertTrue(events.contains("404 error"));
        assertTrue(events.contains("file error"));
        // The cache directory must be empty, so the failed 404 fetch left no partial or temp file.
        String[] left = new File(AssetCache.getInstance(context).getCacheDirPath()).list();
        assertEquals(0, left.length);
    }

    @Test
    public void removedCallbackHearsNothing() throws Exception {
        server.on("/logo.png", answer(200, "x"));
        String url = server.url("/logo.png");
        AssetDownloader.DownloadCallback removed = callback("removed");

        AssetDownloader.getInstance().download(context, url, removed);
        AssetDownloader.getInstance().download(context, url, callback("kept"));
        // The callback is removed before the fetch can finish, so only "kept" reports.
        AssetDownloader.getInstance().removeCallback(url, removed);
        await(() -> events.size() == 1);

        assertTrue(events.get(0).startsWith("kept "));
    }

    @Test
    public void trimPastTheLimitRemovesTheOldestFiles() throws Exception {
        AssetCache cache = AssetCache.getInstance(context);
        File dir = new File(cache.getCacheDirPath());
        // Three 60 MiB files, 180 MiB in all, are expected to pass the cache limit. Modification
        // times of 1000 < 2000 < 3000 ms make "oldest" and "middle" the files to go.
        File oldest = sparse(new File(dir, "oldest"), 60, 1000);
        File middle = sparse(new File(dir, "middle"), 60, 2000);
        // The input sits outside the cache directory, so it is not a trim candidate before
        // saveFile takes it.
        File input = sparse(new File(context.getFilesDir(), "new.bin"), 60, 3000);

        File saved = cache.saveFile("https://cdn.example.com/new.bin", input);

        assertNotNull(saved);
        assertFalse(oldest.exists());
        assertFalse(middle.exists());
        assertTrue(saved.exists());
    }

    /** A file of the given MiB that takes no disk space, with the given modification time. */
    private static File sparse(File file, int mebibytes, long modified) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // The long arithmetic turns 60 into 62914560 bytes without any int overflow for larger
            // sizes.
            raf.setLength(mebibytes * 1024L * 1024L);
        }
        // setLastModified returns false when the file system refuses the time; asserting on it
        // keeps the age order the test depends on.
        assertTrue(file.setLastModified(modified));
        return file;
    }
}
