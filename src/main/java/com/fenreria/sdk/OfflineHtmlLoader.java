/*
 * Downloads a web page and the files it references so the page can be shown offline, and records
 * where each copy lives. load resets the shared pageRecord and usedCache, then runs an RxJava
 * chain. The chain fetches the HTML through fetchHtml, collects img, link, script and style URLs
 * with parseHtmlResources, and resolves each one to a local path with getOfflinePath. It also
 * scans downloaded stylesheets for background images. Both fetch paths try the cache store first,
 * then the network, falling back to stale copies when the network returns nothing. On completion
 * the record is saved through the config store and the listener is told the result.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class OfflineHtmlLoader {
    private static final String TAG = "OfflineHtmlLoader";

    private final Context context;
    private final OfflineConfigStore configStore;
    private final HttpClient2 httpClient;
    private final OfflineStore cacheStore;
    /**
     * Set only through Builder.setListener; while null, load gives no callbacks.
     */
    private LoadListener listener;

    /**
     * Rebuilt by each load. fetchHtml and readCachedHtml set its page entry, the pipeline adds one
     * entry per resource, and the completion handler saves it.
     */
    private OfflineConfig pageRecord;
    /**
     * Set once the HTML has come from disk; getOfflinePath then takes any cached copy of a
     * resource, even an expired one, before checking freshness or the network.
     */
    private boolean usedCache = false;

    public OfflineHtmlLoader(Context context, OfflineConfigStore configStore,
                             HttpClient2 httpClient, OfflineStore cacheStore) {
        this.context = context;
        this.configStore = configStore;
        this.httpClient = httpClient;
        this.cacheStore = cacheStore;
    }

    public interface LoadListener {
        void onSuccess(String url, String html);
        void onFailure(String url);
    }

    /**
     * The loader is created in the constructor and build returns that same instance every time, so
     * each build call on one Builder shares a listener and state.
     */
    public static class Builder {
        private final OfflineHtmlLoader loader;

        public Builder(Context context, OfflineConfigStore configStore,
                       HttpClient2 httpClient, OfflineStore cacheStore) {
            this.loader = new OfflineHtmlLoader(context, configStore, httpClient, cacheStore);
        }

        public Builder setListener(LoadListener listener) {
            loader.listener = listener;
            return this;
        }

        public OfflineHtmlLoader build() {
            return loader;
        }
    }

    private static String resolveUrl(String pageUrl, String url) {
        // For a protocol-relative URL the prefix runs up to and including the page's first colon;
        // if pageUrl has no colon, indexOf gives -1, the prefix is empty and url stays as it was.
        if (url.startsWith("//")) {
            // Protocol-relative: "//host/a.js" takes the page's scheme.
            url = pageUrl.substring(0, pageUrl.indexOf(':') + 1) + url;
        } else if (url.startsWith("/")) {
            // A root-relative URL such as "/img/a.png" is appended to whatever UrlUtils.getOrigin
            // returns for the page.
            String domain = UrlUtils.getOrigin(pageUrl);
            url = domain + url;
        } else if (!url.startsWith("http")) {
            int flagIndex = pageUrl.lastIndexOf("/");
            if (flagIndex > 0 && flagIndex <= pageUrl.length()) {
                String pageNoFile = pageUrl.substring(0, flagIndex + 1);
                url = pageNoFile + url;
            }
        }
        return url;
    }

    /**
     * Names in ignoredTags are compared exactly against the lowercase tag names checked below, so
     * "img" disables images. The result is a set, so a URL referenced twice is fetched once. An
     * IOException is only printed, and whatever was gathered so far is returned.
     */
    public static Set<String> parseHtmlResources(final String pageUrl, byte[] html, String[] ignoredTags) {
        Set<String> ignoredSet = new HashSet<>();
        if (ignoredTags != null && ignoredTags.length > 0) {
            ignoredSet.addAll(Arrays.asList(ignoredTags));
        }

        final Set<String> resources = new HashSet<>();
        try {
            String pageContent = StreamUtils.bytesToString(html, "utf-8");
            // If the bytes cannot be turned into a string, nothing is parsed and the set stays
            // empty.
            if (pageContent != null) {
                final boolean includeImg = !ignoredSet.contains("img");
                final boolean includeLink = !ignoredSet.contains("link");
                final boolean includeScript = !ignoredSet.contains("script");
                final boolean includeStyle = !ignoredSet.contains("style");

                HtmlParser.parse(pageContent, new HtmlParser.TagHandler() {
                    @Override
                    public boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes) {
                        if (opening) {
                            String relativeUrl = null;
                            if ("img".equals(tag) && includeImg) {
                                relativeUrl = HtmlParser.getAttribute(attributes, "src");
                            } else if ("link".equals(tag) && includeLink) {
                                relativeUrl = HtmlParser.getAttribute(attributes, "href");
                            } else if ("script".equals(tag) && includeScript) {
                                relativeUrl = HtmlParser.getAttribute(attributes, "src");
                            } else if ("style".equals(tag) && includeStyle) {
                                // A style tag is read by its src attribute, the same attribute
                                // used for img and script; link uses href.
                                relativeUrl = HtmlParser.getAttribute(attributes, "src");
                            }

                            if (relativeUrl != null) {
                                // Empty values and "data:" URIs come back null here and are
                                // dropped.
                                String url = resolveResourceUrl(pageUrl, relativeUrl);
                                if (url != null) {
                                    resources.add(url);
                                }
                            }
                        }
                        return false;
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resources;
    }

    /**
     * Returns the page bytes or null, and always leaves pageRecord's page entry pointing at the
     * copy used. The order is: unexpired cache, then network, then the cached copy if the network
     * gave no response or a 304. Any null result makes load report an error.
     */
    private byte[] fetchHtml(String url) {
        if (!cacheStore.isCacheExpired(url)) {
            byte[] htmlData = readCachedHtml(url);
            if (htmlData != null) {
                usedCache = true;
                return htmlData;
            }
        }

        // The HTML request passes 10000L as its timeout argument; resource requests in
        // getOfflinePath pass 8000L.
        HttpResponse response = httpClient.fetchHtml(context, url, null, 10000L);
        if (response == null) {
            // With no response at all, the cached copy is used regardless of expiry.
            byte[] cachedData = readCachedHtml(url);
            if (cachedData != null) {
                usedCache = true;
            }
            return cachedData;
        }

        try {
            Map<String, List<String>> headers = response.getHeaders();
            if (response.getStatusCode() == 304) {
                // readCachedHtml must run before getPage below, because it is what sets the page
                // entry; without a cached file the page is left unset and null is returned.
                byte[] cachedData = readCachedHtml(url);
                if (cachedData != null) {
                    usedCache = true;
                    // A 304 keeps the cached body but stores the new response headers and moves
                    // the page's update time forward.
                    cacheStore.saveHeaders(url, headers);
                    pageRecord.getPage().setUpdateTime(System.currentTimeMillis());
                }
                return cachedData;
            } else if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
                byte[] htmlData = null;
                try {
                    htmlData = StreamUtils.readBytes(response.getBody());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // save resource
                if (htmlData == null) {
                    // If the body cannot be read, nothing is saved and no page record is written.
                    return null;
                }
                cacheStore.saveHeaders(url, headers);
                // The record's path is whatever saveBody returns, and both create and update times
                // are set to now.
                String fileName = cacheStore.saveBody(url, htmlData);
                OfflineConfig.ResourceConfig record = new OfflineConfig.ResourceConfig();
                record.setUrl(url);
                record.setPath(fileName);
                record.setCreateTime(System.currentTimeMillis());
                record.setUpdateTime(System.currentTimeMillis());
                pageRecord.setPage(record);
                return htmlData;
            } else {
                // Other status codes return null without falling back to the cache, unlike a
                // missing response.
                return null;
            }
        } finally {
            // The response is closed on every branch, including the early returns above.
            response.close();
        }
    }

    /**
     * Reads the cached HTML file for url, or returns null when there is no file or reading fails.
     * It points pageRecord's page at the file before reading, so the entry is set even when the
     * read fails.
     */
    private byte[] readCachedHtml(String url) {
        File cacheFile = cacheStore.getCacheFile(url);
        if (cacheFile == null) {
            return null;
        }

        OfflineConfig.ResourceConfig record = new OfflineConfig.ResourceConfig();
        record.setUrl(url);
        record.setPath(cacheFile.getPath());
        pageRecord.setPage(record);

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(cacheFile);
            byte[] cacheData = StreamUtils.readBytes(fis);
            return cacheData;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * Wraps getOfflinePath so that each URL becomes one emission [url, path] on the io scheduler;
     * path may be null. The same downloader serves page resources and the images found in CSS.
     */
    private Function<String, ObservableSource<String[]>> resourceDownloader() {
        return new Function<String, ObservableSource<String[]>>() {
            @Override
            public ObservableSource<String[]> apply(@NonNull final String url) {
                return Observable.create(new ObservableOnSubscribe<String[]>() {
                    @Override
                    public void subscribe(ObservableEmitter<String[]> emitter) {
                        String offlinePath = getOfflinePath(url);

                        emitter.onNext(new String[]{url, offlinePath});
                        emitter.onComplete();
                    }
                }).subscribeOn(SchedulerProvider.io());
            }
        };
    }

    /**
     * Returns a local path for the resource, or null. The order is: any cached copy when the page
     * itself came from cache; an unexpired cached copy; a network fetch; then the cached copy
     * again on no response or on a 304. Cached hits give absolute paths. A fresh download gives
     * the value saveBody returns, which parseCssUrls later opens as a file path.
     */
    private String getOfflinePath(String url) {
        if (usedCache) {
            File cacheFile = cacheStore.findResourceCache(url);
            String path = cacheFile != null ? cacheFile.getAbsolutePath() : null;
            if (path != null) return path;
        }

        if (!cacheStore.isCacheExpired(url)) {
            File cacheFile = cacheStore.findResourceCache(url);
            String path = cacheFile != null ? cacheFile.getAbsolutePath() : null;
            if (path != null) return path;
        }

        HttpResponse response = httpClient.fetchResource(context, url, null, 8000L);
        if (response == null) {
            File cacheFile = cacheStore.findResourceCache(url);
            String path = cacheFile != null ? cacheFile.getAbsolutePath() : null;
            if (cacheFile == null) {
                Log.e(TAG, "offlineResource error: response error, cache not found.");
            }
            return path;
        }

        try {
            Map<String, List<String>> headers = response.getHeaders();
            if (response.getStatusCode() == 304) {
                File cacheFile = cacheStore.findResourceCache(url);
                String path = cacheFile != null ? cacheFile.getAbsolutePath() : null;
                if (path != null) {
                    // Headers are refreshed only when a cached copy exists to go with them;
                    // otherwise the 304 is logged and null returned.
                    cacheStore.saveHeaders(url, headers);
                } else {
                    Log.e(TAG, "offlineResource error: response 304, cache not found.");
                }
                return path;
            } else if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
                byte[] htmlData = null;
                try {
                    htmlData = StreamUtils.readBytes(response.getBody());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // save resource
                if (htmlData == null) {
                    return null;
                }
                cacheStore.saveHeaders(url, headers);
                String fileName = cacheStore.saveBody(url, htmlData);
                // The body is saved under the resource URL with its headers, mirroring the HTML
                // branch of fetchHtml but without touching pageRecord.
                return fileName;
            } else {
                return null;
            }
        } finally {
            response.close();
        }
    }

    /**
     * Removes double and single quotes, backslashes and all spaces, so CSS values like
     * "url(\"a b.png\")" or "url('a b.png')" become "ab.png". Empty values and inline "data:"
     * URIs give null and are skipped.
     */
    private static String resolveResourceUrl(String pageUrl, String url) {
        url = url.replaceAll("[\"']", "").replace('\\', ' ').replaceAll(" ", "");
        if (TextUtils.isEmpty(url)) {
            return null;
        } else if (url.startsWith("data:")) {
            return null;
        } else {
            return resolveUrl(pageUrl, url);
        }
    }

    // background: url(../css/index.css)
    private static Set<String> parseCssUrls(String cssUrl, String cssPath) {
        Set<String> urls = new HashSet<>();
        String cssContent = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(cssPath);
            cssContent = StreamUtils.readString(fis, "utf-8");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (cssContent == null) {
            return urls;
        }
        // "url('xxx')" or "url(xxx)"
        Pattern pattern = Pattern.compile("background(?:-image)?:\\s*url\\(([^)]+)\\)");
        Matcher matcher = pattern.matcher(cssContent);
        while (matcher.find()) {
            String group1 = matcher.group(1);
            if (group1 != null && group1.length() > 0) {
                String url = resolveResourceUrl(cssUrl, group1);
                if (url != null) {
                    urls.add(url);
                }
            }
        }
        return urls;
    }

    /**
     * Fetches the page, then downloads every referenced resource, plus CSS background images, and
     * records their offline paths. This resets pageRecord and usedCache, so a loader should run
     * one load at a time.
     */
    public void load(final String url, final String[] ignoredTags) {
        // Taken before the chain starts so the error handler can check for a cached HTML file.
        final String cacheRoot = OfflineCacheUtils.getCacheRootDir(context);

        pageRecord = new OfflineConfig();
        // The record keeps the normalized URL, while fetching and listener callbacks use url as
        // given.
        pageRecord.setUrl(UrlUtils.normalizeUrl(url));
        usedCache = false;

        Observable.create(new ObservableOnSubscribe<byte[]>() {
            @Override
            public void subscribe(ObservableEmitter<byte[]> emitter) {
                byte[] html = fetchHtml(url);
                if (html != null) {
                    emitter.onNext(html);
                } else {
                    // Once onError has ended the stream, the emitter ignores the following
                    // onComplete.
                    emitter.onError(new IOException("html null"));
                }
                emitter.onComplete();
            }
        })
        .subscribeOn(SchedulerProvider.io())
        .flatMap(new Function<byte[], ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(@NonNull byte[] html) {
                Set<String> resources = parseHtmlResources(url, html, ignoredTags);

                // Each resource URL becomes its own emission, so every later step runs once per
                // resource.
                return Observable.fromArray(resources.toArray(new String[] {}));
            }
        })
        .flatMap(new Function<String, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(@NonNull final String resourceUrl) {
                // putResource runs on the main thread, as does updateResource further down, so
                // every write to pageRecord's resource map happens on that one thread.
                return Observable.create(new ObservableOnSubscribe<String>() {
                    @Override
                    public void subscribe(@NonNull ObservableEmitter<String> emitter) throws Exception {
                        OfflineConfig.ResourceConfig record = new OfflineConfig.ResourceConfig();
                        record.setUrl(resourceUrl);
                        pageRecord.putResource(resourceUrl, record);

                        emitter.onNext(resourceUrl);
                        emitter.onComplete();
                    }
                }).subscribeOn(AndroidSchedulers.mainThread());
            }
        })
        .flatMap(resourceDownloader())
        .flatMap(new Function<String[], ObservableSource<String[]>>() {
            @Override
            public ObservableSource<String[]> apply(@NonNull String[] pair) {
                String resourceUrl = pair[0];
                String offlinePath = pair[1];

                // A pair is fanned out only when the resource URL ends in ".css" and the
                // stylesheet has an offline path: the stylesheet on disk is scanned for background
                // URLs, and each hit goes through the same downloader. The original pair is still
                // emitted first. CSS found this way is not scanned again, so nesting stops after
                // one level.
                if (resourceUrl.endsWith(".css") && offlinePath != null) {
                    Set<String> cssResources = parseCssUrls(resourceUrl, offlinePath);

                    if (cssResources.size() > 0) {
                        Observable<String[]> cssResObservable = Observable
                                .fromArray(cssResources.toArray(new String[] {}))
                                .flatMap(resourceDownloader());
                        // The stylesheet's own pair is emitted first, and the results for its
                        // images follow as their downloads finish.
                        return Observable.just(pair)
                                .mergeWith(cssResObservable);
                    }
                }

                return Observable.just(pair);
            }
        })
        .flatMap(new Function<String[], ObservableSource<String[]>>() {
            @Override
            public ObservableSource<String[]> apply(@NonNull final String[] pair) {
                return Observable.create(new ObservableOnSubscribe<String[]>() {
                    @Override
                    public void subscribe(@NonNull ObservableEmitter<String[]> emitter) throws Exception {
                        String resourceUrl = pair[0];
                        String offlinePath = pair[1];
                        // A resource with no offline path keeps the bare entry made by
                        // putResource, with only its URL.
                        if (offlinePath != null) {
                            pageRecord.updateResource(resourceUrl, offlinePath, System.currentTimeMillis());
                        }

                        emitter.onNext(pair);
                        emitter.onComplete();
                    }
                }).subscribeOn(AndroidSchedulers.mainThread());
            }
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<String[]>() {
            @Override
            public void accept(String[] pair) throws Exception {
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                // Any error in the chain, including a missing HTML, lands here; the result counts
                // as success if a cached HTML file exists under cacheRoot. The config is not saved
                // on this branch.
                boolean htmlSuccess = OfflineCacheUtils.findCachedFile(cacheRoot, url, true) != null;

                if (htmlSuccess) {
                    if (listener != null) {
                        listener.onSuccess(url, null);
                    }
                } else {
                    if (listener != null) {
                        listener.onFailure(url);
                    }
                }
            }
        }, new Action() {
            @Override
            public void run() throws Exception {
                // save resources
                configStore.saveConfig(pageRecord);

                if (listener != null) {
                    listener.onSuccess(url, null);
                }
            }
        });
    }
}
