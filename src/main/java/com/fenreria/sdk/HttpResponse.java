package com.fenreria.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * A streamed response from HttpClient.getResponseStream. The caller reads the body and closes
 * the response, which closes the stream and disconnects.
 */
public class HttpResponse {
    private final HttpClient.Response<InputStream> response;

    public HttpResponse(HttpClient.Response<InputStream> response) {
        this.response = response;
    }

    public int getStatusCode() {
        return response.statusCode;
    }

    public Map<String, List<String>> getHeaders() {
        return response.headers;
    }

    public InputStream getBody() {
        return response.body;
    }

    /**
     * The Content-Length header, or -1 when it is absent or the body was gzip-decoded, since the
     * header then counts the compressed bytes.
     */
    public long getContentLength() {
        String length = OfflineStore.getHeaderValue(response.headers, "Content-Length");
        // Example: Content-Length " 512 " gives 512 after trimming; "abc" gives -1; any gzip body
        // gives -1.
        if (length == null || "gzip".equals(OfflineStore.getHeaderValue(response.headers, "Content-Encoding"))) {
            return -1;
        }
        try {
            return Long.parseLong(length.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * A missing body is skipped and a close failure ignored, since the body is finished with
     * either way.
     */
    public void close() {
        try {
            if (response.body != null) {
                response.body.close();
            }
        } catch (IOException ignored) {
        }
    }
}
