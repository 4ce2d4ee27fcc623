/*
 * Issues conditional HTTP GETs for offline caching. Each fetch method reads the response headers
 * stored for the URL. Only when a cached file also exists does it send their Last-Modified and
 * ETag back as If-Modified-Since and If-None-Match, so the server can answer 304 Not Modified. The
 * two methods differ only in the flag passed to getCachedFilePath and in the log text, and both
 * return null when the request throws.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;

public class HttpClient2 {
    /**
     * Source of the previously saved response headers for each URL; only readHeaders is used.
     */
    private final OfflineStore headerFetcher;

    public HttpClient2(OfflineStore headerFetcher) {
        this.headerFetcher = headerFetcher;
    }

    /**
     * Returns the response without inspecting its status, so the caller must handle a 304 or an
     * error status. Returns null only when the request throws.
     */
    public HttpResponse fetchHtml(Context context, String url, Map<String, String> customHeaders, long timeoutMillis) {
        String cachedFile = OfflineCacheUtils.getCachedFilePath(context, url, true);
        String lastModified = null;
        String eTag = null;
        Map<String, List<String>> headers = headerFetcher.readHeaders(url);
        // Validators are sent only if a cached copy is present, because a 304 answer is of no use
        // without a local file to reuse.
        if (cachedFile != null && headers != null) {
            for (Map.Entry<String, List<String>> headerEntry : headers.entrySet()) {
                String name = headerEntry.getKey();
                List<String> values = headerEntry.getValue();
                // Only the first value of each header is used, and names are matched
                // case-insensitively. If the stored headers contain both ETag and etag, the one
                // iterated last wins.
                if (values == null || values.size() == 0) {
                    continue;
                }
                if (name.equalsIgnoreCase("Last-Modified")) {
                    lastModified = values.get(0);
                    continue;
                }
                if (name.equalsIgnoreCase("ETag")) {
                    eTag = values.get(0);
                    continue;
                }
            }
        }
        // The timeout is narrowed to int, so 15000L becomes 15000 ms. Values above
        // Integer.MAX_VALUE would wrap.
        HttpClient.HttpRequestBuilder requestBuilder = new HttpClient.HttpRequestBuilder(url).setReadTimeout((int) timeoutMillis);
        if (customHeaders != null) {
            for (Map.Entry<String, String> headerEntry : customHeaders.entrySet()) {
                // A caller-supplied User-Agent is dropped in any letter case, and entries with
                // null names are skipped.
                if (headerEntry.getKey() != null && !headerEntry.getKey().equalsIgnoreCase("User-Agent")) {
                    requestBuilder.addHeader(headerEntry.getKey(), headerEntry.getValue());
                }
            }
        }
        if (lastModified != null) {
            requestBuilder.addHeader("If-Modified-Since", lastModified);
        }
        if (eTag != null) {
            requestBuilder.addHeader("If-None-Match", eTag);
        }
        // max-age=0 asks intermediate caches to revalidate with the origin rather than serve a
        // stored copy.
        requestBuilder.addHeader("Cache-Control", "max-age=0");

        long startTime = System.currentTimeMillis();
        HttpClient httpClient = requestBuilder.build();
        HttpResponse httpResponse;
        try {
            httpResponse = httpClient.getResponseStream();
        } catch (Exception e) {
            // Elapsed time is logged in seconds, so 1500 ms prints as 1.5s.
            Log.e("OfflineFetcher", "download html: " + UrlUtils.shorten(url) + " error , used: " + ((System.currentTimeMillis() - startTime) / 1000.0f) + "s" + "\n" + e.getLocalizedMessage());
            return null;
        }
        return httpResponse;
    }

    /**
     * Builds the same conditional request as fetchHtml, but looks up the cached file with the flag
     * false and logs failures as resource downloads.
     */
    public HttpResponse fetchResource(Context context, String url, Map<String, String> customHeaders, long timeoutMillis) {
        String cachedFile = OfflineCacheUtils.getCachedFilePath(context, url, false);
        String lastModified = null;
        String eTag = null;
        Map<String, List<String>> headers = headerFetcher.readHeaders(url);
        if (cachedFile != null && headers != null) {
            for (Map.Entry<String, List<String>> headerEntry : headers.entrySet()) {
                String name = headerEntry.getKey();
                List<String> values = headerEntry.getValue();
                if (values == null || values.size() == 0) {
                    continue;
                }
                if (name.equalsIgnoreCase("Last-Modified")) {
                    lastModified = values.get(0);
                    continue;
                }
                if (name.equalsIgnoreCase("ETag")) {
                    eTag = values.get(0);
                    continue;
                }
            }
        }

        HttpClient.HttpRequestBuilder requestBuilder = new HttpClient.HttpRequestBuilder(url).setReadTimeout((int) timeoutMillis);
        if (customHeaders != null) {
            for (Map.Entry<String, String> headerEntry : customHeaders.entrySet()) {
                if (headerEntry.getKey() != null && !headerEntry.getKey().equalsIgnoreCase("User-Agent")) {
                    requestBuilder.addHeader(headerEntry.getKey(), headerEntry.getValue());
                }
            }
        }
        if (lastModified != null) {
            requestBuilder.addHeader("If-Modified-Since", lastModified);
        }
        if (eTag != null) {
            requestBuilder.addHeader("If-None-Match", eTag);
        }
        requestBuilder.addHeader("Cache-Control", "max-age=0");

        long startTime = System.currentTimeMillis();
        HttpClient httpClient = requestBuilder.build();
        HttpResponse httpResponse;
        try {
            httpResponse = httpClient.getResponseStream();
        } catch (Exception e) {
            Log.e("OfflineFetcher", "download resource: " + UrlUtils.shorten(url) + " error , used: " + ((System.currentTimeMillis() - startTime) / 1000.0f) + "s" + "\n" + e.getLocalizedMessage());
            return null;
        }
        return httpResponse;
    }
}
