/*
 * Builds a WebView response from locally held content for a page and its sub-resources. A
 * main-frame request uses the stream OfflineResourceManager prepared, waiting for it if needed, or
 * opens one through ResourceLoader when requestFromOnline is set. Sub-resources are opened
 * relative to the main frame's offline location. With a stream, it attaches response headers, a
 * MIME type and, on Lollipop and later, status 200; without one the result is null.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebResourceInterceptor {

    public static WebResourceResponse interceptRequest(WebView webView, String url, String mainFrameUrl, boolean requestFromOnline) {
        return buildResponse(webView.getContext(), url, mainFrameUrl, new HashMap<String, String>(), requestFromOnline);
    }

    private static WebResourceResponse buildResponse(Context context, String url, String mainFrameUrl, Map<String, String> requestHeaders, boolean requestFromOnline) {
        InputStream inputStream;


        if (UrlUtils.isMainFrameRequest(url, mainFrameUrl)) {
            // 拦截主请求
            Boolean isPrepared = OfflineResourceManager.getInstance().isReady(mainFrameUrl);
            Object lock = OfflineResourceManager.getInstance().getLock(mainFrameUrl);
            // If either value is null, the prepared stream is not used and the request falls to
            // the online branch or to null.
            if (isPrepared != null && lock != null) {
                synchronized (lock) {
                    // Waits at most 3000 ms while the page is still being prepared, read again
                    // under the lock so that a notify sent before it is not waited for; the stream
                    // may still be null afterwards.
                    if (Boolean.FALSE.equals(OfflineResourceManager.getInstance().isReady(mainFrameUrl))) {
                        try {
                            // 等待完成
                            lock.wait(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                inputStream = OfflineResourceManager.getInstance().getPreparedStream(mainFrameUrl);
            } else if (requestFromOnline) {
                inputStream = ResourceLoader.getInstance(context).openStream(url, requestHeaders, requestFromOnline);
            } else {
                inputStream = null;
            }
        } else {
            // 子资源请求，依赖主资源的请求，资源离线的地址可能与当前url地址不符，需要主资源的请求时记录离线地址
            inputStream = ResourceLoader.getInstance(context).openResource(mainFrameUrl, url);
        }

        if (inputStream == null) {
            return null;
        }

        // 根据url计算mimeType，有url参数，有些定义挺奇怪的，比如 /mvc/xxx/yyy?test=123456
        // 如果url中无法计算出来mimeType，就用response header中的 Content-Type
        Map<String, String> responseHeaders = new HashMap<>();
        Map<String, List<String>> headers = ResourceLoader.getInstance(context).getResponseHeaders(url);
        // Headers that ResourceLoader stored for the url take precedence; a PrefetchInputStream's
        // own headers are used only when none are stored.
        if (headers == null && inputStream instanceof HtmlCacheLoader.PrefetchInputStream) {
            headers = ((HtmlCacheLoader.PrefetchInputStream) inputStream).getHeaders();
        }
        if (headers != null) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                String name = entry.getKey();
                List<String> values = entry.getValue();
                if (values == null) {
                    continue;
                }

                // Only the first value of each header is kept. A header with an empty list maps to
                // an empty string, and one with a null list is dropped.
                String firstValue = values.size() > 0 ? values.get(0) : "";
                responseHeaders.put(name, firstValue);
            }
        }

        String mimeType = null;
        String urlExtension = MimeTypeMap.getFileExtensionFromUrl(url);

        MimeTypeMap map = MimeTypeMap.getSingleton();
        // getFileExtensionFromUrl ignores the query, so app.js?v=2 gives js. A path like the one
        // above has no extension and gives a null type.
        mimeType = map.getMimeTypeFromExtension(urlExtension);
        if (TextUtils.isEmpty(mimeType)) {
            for (Map.Entry<String, String> entry : responseHeaders.entrySet()) {
                // Content-Type可能是 text/html; charset=UTF-8，需要去掉后面的
                if ("Content-Type".equalsIgnoreCase(entry.getKey())) {
                    String value = entry.getValue();
                    // text/html; charset=UTF-8 becomes text/html. If the part before the semicolon
                    // itself contains charset, the type is left null, and a value without a
                    // semicolon is used as is.
                    if (value != null && value.contains(";")) {
                        value = value.substring(0, value.indexOf(";"));
                        if (value.contains("charset")) {
                            value = null;
                        }
                    }
                    mimeType = value;
                    break;
                }
            }
        }

        // A main-frame request that gets no type from the url or the headers is served as
        // text/html; a sub-resource may end up with a null type.
        if (TextUtils.isEmpty(mimeType) && UrlUtils.isMainFrameRequest(url, mainFrameUrl)) {
            mimeType = "text/html";
        }

        // The constructor taking status, reason and headers exists from Lollipop on. Older
        // versions get only type, encoding and stream, so the collected headers are dropped there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String reasonPhrase = "ok";

            return new WebResourceResponse(mimeType, "utf-8", 200,
                    reasonPhrase, responseHeaders,
                    inputStream);
        } else {
            return new WebResourceResponse(mimeType, "utf-8", inputStream);
        }
    }
}
