/*
 * Builds and runs HTTP GET and POST requests over HttpURLConnection, returning the status code,
 * headers and either the whole body as a UTF-8 string or an open stream. A request is configured
 * through HttpRequestBuilder, whose build() snapshots the settings into a RequestState held by a
 * new HttpClient. The public get, post and stream methods each loop over attempts, calling
 * sendRequest or openStream, which open the connection, write any body, read the response and
 * clear the connection reference. All attempts share the one RequestState, so cancel() from
 * another thread stops the current copy loop and any further attempts.
 */
package com.fenreria.sdk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Instances come only from HttpRequestBuilder.build(), so state is never null in the request
 * methods.
 */
public class HttpClient {
    /**
     * One state per client, reused unchanged by every retry; only cancelled and connection change
     * during a call.
     */
    private RequestState state;
    /**
     * Shared by all builders and advanced under a lock on HttpClient.class in build(), so each
     * built client gets a distinct number for the log lines.
     */
    private static int requestSeq = 0; // used for debug

    private HttpClient() {
    }

    /**
     * Snapshot taken by build(); headers and body are the builder's own map and stream objects, so
     * later builder edits reach an already built client.
     */
    private static class RequestState {
        int retries;
        int connectTimeout;
        int readTimeout;
        String url;
        String query = null;
        HashMap<String, String> headers;
        InputStream body;
        /**
         * Volatile because cancel() may run on a thread other than the one copying bytes, and the
         * loops poll it between chunks.
         */
        volatile boolean cancelled = false;
        /**
         * Set as soon as a connection opens and cleared when the attempt returns or throws.
         */
        HttpURLConnection connection;
        int seq;
    }

    public static class HttpRequestBuilder {
        /**
         * Counts extra attempts, not total ones: with 1 the retry loop runs for 1 and 0, giving
         * two attempts.
         */
        private int maxRetries = 1;
        /**
         * Both timeouts are in milliseconds, as HttpURLConnection expects.
         */
        private int connectTimeout = 10000;
        private int readTimeout = 20000;
        private String url;
        private String query = null;
        private RequestPart[] parts;
        private HashMap<String, String> headers;
        private InputStream body;

        public HttpRequestBuilder() {
            headers = new HashMap<String, String>();
            // Requesting gzip is matched by the readers, which wrap the input in GZIPInputStream
            // when the response says Content-Encoding gzip.
            headers.put("Accept", "*/*");
            headers.put("Accept-Encoding", "gzip");
        }

        public HttpRequestBuilder(String url) {
            this();
            this.url = url;
        }

        public HttpRequestBuilder setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        /**
         * A repeated key replaces the earlier value, including the two defaults.
         */
        public HttpRequestBuilder addHeader(String key, String value) {
            headers.put(key, value);
            return this;
        }

        /**
         * A null argument leaves any earlier body in place; a byte array is wrapped so readBody
         * can rewind it before each attempt.
         */
        public HttpRequestBuilder setBody(byte[] body) {
            if (body != null) {
                this.body = new ByteArrayInputStream(body);
            }

            return this;
        }

        /**
         * Arguments alternate key, value; a null value becomes an empty string, and an odd count
         * makes parts[i + 1] throw. Appends to an existing query, or starts one when none is set.
         */
        public HttpRequestBuilder addParams(String... parts)
                throws UnsupportedEncodingException {
            if (query == null || query.length() == 0) {
                return setParams(parts);
            } else {
                StringBuilder buff = new StringBuilder(1024);

                // Each pair gets a leading ampersand because text already precedes it; for query
                // "a=1" and addParams("b", "x y") this builds "&b=x+y", then the insert gives
                // "a=1&b=x+y".
                for (int i = 0; i < parts.length; i += 2) {
                    buff.append("&");
                    buff.append(URLEncoder.encode(parts[i], "UTF-8"));
                    buff.append("=");
                    buff.append(URLEncoder.encode(parts[i + 1] == null ? ""
                            : parts[i + 1], "UTF-8"));
                }

                buff.insert(0, query);
                query = buff.toString();

                return this;
            }
        }

        /**
         * When using this method, all parameters will be encoded by "UTF-8".
         */
        public HttpRequestBuilder setParams(String... parts)
                throws UnsupportedEncodingException {
            // Replaces the whole query. For example setParams("q", "a&b", "n", null) yields
            // "q=a%26b&n=", the ampersand escaped so it cannot split the pair.
            StringBuilder buff = new StringBuilder(1024);

            for (int i = 0; i < parts.length; i += 2) {
                if (i != 0) {
                    buff.append("&");
                }
                buff.append(URLEncoder.encode(parts[i], "UTF-8"));
                buff.append("=");
                buff.append(URLEncoder.encode(parts[i + 1] == null ? ""
                        : parts[i + 1], "UTF-8"));
            }

            query = buff.toString();

            return this;
        }

        /**
         * Builds the client from the current builder settings and assigns it
         * the next request sequence number.
         */
        public HttpClient build() {
            // Retries, timeouts, url and query are copied as values; headers and body are shared
            // references.
            RequestState request = new RequestState();
            request.retries = maxRetries;
            request.connectTimeout = connectTimeout;
            request.readTimeout = readTimeout;
            request.url = url;
            request.query = query;
            request.headers = headers;
            request.body = body;

            synchronized (HttpClient.class) {
                request.seq = requestSeq++;
            }

            HttpClient http = new HttpClient();
            http.state = request;

            return http;
        }

        /**
         * Compares headers, body, parts, query and url; timeouts and retry count take no part.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null) {
                return false;
            }
            if (HttpRequestBuilder.class != object.getClass()) {
                return false;
            }
            HttpRequestBuilder other = (HttpRequestBuilder) object;
            if (headers == null) {
                if (other.headers != null) {
                    return false;
                }
            } else if (!headers.equals(other.headers)) {
                return false;
            }
            if (body == null) {
                if (other.body != null) {
                    return false;
                }
            } else if (!body.equals(other.body)) {
                return false;
            }
            if (!Arrays.equals(parts, other.parts)) {
                return false;
            }
            if (query == null) {
                if (other.query != null) {
                    return false;
                }
            } else if (!query.equals(other.query)) {
                return false;
            }
            if (url == null) {
                if (other.url != null) {
                    return false;
                }
            } else if (!url.equals(other.url)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            // Headers are added to the seed without a multiply, then each later field is folded in
            // with the usual times-31 step, matching the fields equals compares.
            int result = 992;
            result = result + ((headers == null) ? 0 : headers.hashCode());
            result = prime * result + ((body == null) ? 0 : body.hashCode());
            result = prime * result + Arrays.hashCode(parts);
            result = prime * result + ((query == null) ? 0 : query.hashCode());
            result = prime * result + ((url == null) ? 0 : url.hashCode());

            return result;
        }
    }

    /**
     * Opens one attempt and hands back the live body stream, leaving the connection open on
     * success so the caller can read at its own pace.
     */
    private static Response<InputStream> openStream(RequestState request, String method) throws IOException {
        int seq = request.seq;
        String surl = appendQuery(request.url, request.query);

        StringBuilder sb;
        // Nothing logs this line, but readBody rewinds the body, so a retry sends it whole again.
        if (request.body != null) {
            sb = new StringBuilder(2048);
            sb.append("seq=").append(seq).append(" body=");
            if (request.body instanceof ByteArrayInputStream) {
                sb.append(readBody((ByteArrayInputStream) request.body));
            } else {
                sb.append(request.body.toString());
            }
            String body = sb.toString();
        }

        // The query is joined to the url here, so each attempt rebuilds the same address.
        URL u = new URL(surl);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        request.connection = conn;
        conn.setUseCaches(false);
        conn.setConnectTimeout(request.connectTimeout);
        conn.setReadTimeout(request.readTimeout);
        conn.setRequestMethod(method);

        // addRequestProperty adds the builder's headers, defaults included, before any body is
        // written.
        for (Map.Entry<String, String> entry : request.headers.entrySet()) {
            conn.addRequestProperty(entry.getKey(), entry.getValue());
        }

        OutputStream ostrm = null;
        InputStream istrm = null;
        InputStream errorStream = null;

        boolean failed = false;

        try {
            if (request.body != null) {
                conn.setDoOutput(true);
                ostrm = conn.getOutputStream();

                byte[] buff = new byte[1024];
                int len;
                // Checks the flag before each read of up to 1024 bytes; read returns -1 at end of
                // stream, which the greater-than-zero test ends on.
                while (!request.cancelled && (len = request.body.read(buff)) > 0) {
                    ostrm.write(buff, 0, len);
                }

                if (request.cancelled) {
                    // Thrown inside the try, so the catch marks the attempt failed and the finally
                    // disconnects.
                    throw new IOException("Cancelled by user.");
                } else {
                    ostrm.close();
                }
            }

            // Blocks until the status line arrives, which also finishes sending the request.
            int code = conn.getResponseCode();

            errorStream = conn.getErrorStream();
            if (errorStream != null) {
                // readStream drains and closes the error body, so the full server message is
                // logged under this request's number.
                String error = readStream(errorStream, request);
                sb = new StringBuilder(1024);
                sb.append("seq=").append(seq).append(" ").append(error);
                Log.e("Http", sb.toString());
            }

            try {
                // HttpURLConnection throws here for error statuses, which leaves istrm null
                // instead of ending the attempt.
                istrm = conn.getInputStream();
            } catch (Exception ignore) {
            }

            if (istrm != null
                    && "gzip".equals(conn.getHeaderField("Content-Encoding"))) {
                istrm = new GZIPInputStream(istrm);
            }

            Map<String, List<String>> headers = conn.getHeaderFields();
            // Cleared before returning; from here the wrapped stream, not the request state, owns
            // the connection.
            request.connection = null;

            // The caller owns the returned stream and must close it to release the connection. The
            // body is null when getInputStream failed, for example on an error status; the code
            // is still returned.
            return new Response<InputStream>(istrm == null ? null : new ConnectionInputStream(conn, istrm), code, headers);
        } catch (IOException ex) {
            failed = true;
            Log.e("Http", "seq=" + seq + " ");
            request.connection = null;
            throw ex;
        } finally {
            try {
                // Closing a ByteArrayInputStream has no effect, so a retry can still read the same
                // bytes after readBody rewinds them.
                if (request.body != null) {
                    request.body.close();
                }
                if (ostrm != null) {
                    ostrm.close();
                }
                // On success the input stream is left open because the caller received it.
                if (failed && istrm != null) {
                    istrm.close();
                }
            } catch (Exception closeError) {
                Log.e("Http", "seq=" + seq + " ");
            }
            // With no stream handed to the caller, nothing else disconnects.
            if (failed || istrm == null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Runs one attempt and reads the whole response into a string, so the connection is always
     * released before returning.
     */
    private static Response<String> sendRequest(RequestState request, String method, ProgressListener listener)
            throws IOException {
        int seq = request.seq;
        String surl = appendQuery(request.url, request.query);

        StringBuilder sb;
        // Nothing logs this line, but readBody rewinds the body, so a retry sends it whole again.
        if (request.body != null) {
            sb = new StringBuilder(2048);
            sb.append("seq=").append(seq).append(" body=");
            if (request.body instanceof ByteArrayInputStream) {
                sb.append(readBody((ByteArrayInputStream) request.body));
            } else {
                sb.append(request.body.toString());
            }
            String body = sb.toString();
        }

        URL u = new URL(surl);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        request.connection = conn;
        conn.setUseCaches(false);
        conn.setConnectTimeout(request.connectTimeout);
        conn.setReadTimeout(request.readTimeout);
        conn.setRequestMethod(method);

        for (Map.Entry<String, String> entry : request.headers.entrySet()) {
            conn.addRequestProperty(entry.getKey(), entry.getValue());
        }

        OutputStream ostrm = null;
        InputStream istrm = null;
        InputStream errorStream = null;
        String result = null;

        try {
            int total;
            int count;
            if (request.body != null) {
                conn.setDoOutput(true);
                ostrm = conn.getOutputStream();

                byte[] buff = new byte[1024];
                int len;
                total = count = 0;
                // For a ByteArrayInputStream this is the bytes left to send, used as the
                // denominator for progress.
                total = request.body.available();
                while (true) {
                    if (request.cancelled) {
                        throw new IOException("Cancelled by user.");
                    }

                    len = request.body.read(buff);
                    if (len <= 0) {
                        break;
                    }
                    ostrm.write(buff, 0, len);

                    // A 2500-byte body goes in chunks of 1024, 1024 and 452, reporting 0.4096,
                    // 0.8192 and 1.0; with total zero no progress is reported.
                    count += len;
                    if (listener != null && total != 0) {
                        listener.onProgress(count * 1.0f / total);
                    }
                }

                ostrm.close();
            }

            int code = conn.getResponseCode();

            errorStream = conn.getErrorStream();
            if (errorStream != null) {
                String error = readStream(errorStream, request);
                sb = new StringBuilder(1024);
                sb.append("seq=").append(seq).append(" ").append(error);
                Log.e("Http", sb.toString());
            }

            try {
                istrm = conn.getInputStream();
            } catch (Exception ignore) {
            }

            if (istrm != null) {
                // HEAD responses are read without gzip decoding
                if (!"HEAD".equals(method.toUpperCase())
                        && "gzip"
                        .equals(conn.getHeaderField("Content-Encoding"))) {
                    istrm = new GZIPInputStream(istrm);
                }
                // readStream stops with an IOException if cancel() is called while reading, which
                // ends the attempt like any other failure.
                result = readStream(istrm, request);
            }

            request.connection = null;

            // Headers are fetched after the body is read, while the connection is still open.
            return new Response<String>(result, code, conn.getHeaderFields());
        } catch (IOException ex) {
            Log.e("Http", "seq=" + seq + " ");
            request.connection = null;
            throw ex;
        } finally {
            try {
                // Always disconnects, since the body has already been read into a string or the
                // attempt failed.
                conn.disconnect();
            } catch (Exception ignore) {
            }
            try {
                if (request.body != null) {
                    request.body.close();
                }
                if (ostrm != null) {
                    ostrm.close();
                }
                if (istrm != null) {
                    istrm.close();
                }
            } catch (Exception closeError) {
                Log.e("Http", "seq=" + seq + " ");
            }
        }
    }

    /**
     * Tries up to retries + 1 times and returns the first attempt that completes, whatever its
     * status code.
     */
    public Response<String> get() {
        int maxRetries = Math.max(state.retries, 0);

        IOException throwable = null;
        while (maxRetries >= 0) {
            if (state.cancelled) {
                throwable = new IOException("Cancelled by user.");
                break;
            }
            // With retries 1, requestCount is 0 on the first attempt and 1 on the retry, so only
            // retries are logged.
            int requestCount = state.retries - maxRetries; // from 0 to max_retries.
            if (requestCount > 0) {
                StringBuilder sb = new StringBuilder("retry count: ");
                sb.append(requestCount);
                sb.insert(0, "seq=" + state.seq + " ");
                Log.e("Http", sb.toString());
            }

            try {
                return sendRequest(state, "GET", null);
            } catch (IOException e) {
                throwable = e;
                Log.e("Http", "", e);
                // Timeouts are InterruptedIOException subclasses, so a connect or read timeout
                // ends the loop at once instead of retrying.
                if (e instanceof InterruptedIOException) {
                    break;
                }
            }

            maxRetries--;
        }
        // The loop runs at least once and every exit without a return sets throwable, so the
        // rethrown exception is never null.
        throw sneakyThrow(throwable);
    }

    public interface RequestPart {

    }

    /**
     * Takes effect at the next check: between body chunks, while reading the response, or before
     * the next attempt.
     */
    public void cancel() {
        state.cancelled = true;
    }

    public interface ProgressListener {
        public void onProgress(float progress);
    }

    /**
     * Same attempt loop as get(), sending a POST and passing the listener to each attempt, so a
     * retry reports progress again from the start.
     */
    public Response<String> postWithProgress(ProgressListener listener) {
        int maxRetries = Math.max(state.retries, 0);

        IOException throwable = null;
        while (maxRetries >= 0) {
            if (state.cancelled) {
                throwable = new IOException("Cancelled by user.");
                break;
            }
            int requestCount = state.retries - maxRetries; // from 0 to max_retries.
            if (requestCount > 0) {
                StringBuilder sb = new StringBuilder("retry count: ");
                sb.append(requestCount);
                sb.insert(0, "seq=" + state.seq + " ");
                Log.e("Http", sb.toString());
            }
            try {
                return sendRequest(state, "POST", listener);
            } catch (IOException e) {
                throwable = e;
                Log.e("Http", "", e);
                if (e instanceof InterruptedIOException) {
                    break;
                }
            }

            maxRetries--;
        }

        throw sneakyThrow(throwable);
    }

    /**
     * Same attempt loop as get(), but returns the open stream from openStream; the caller must
     * close the body to disconnect.
     */
    public Response<InputStream> getStream() {
        int maxRetries = Math.max(state.retries, 0);

        IOException throwable = null;
        while (maxRetries >= 0) {
            if (state.cancelled) {
                throwable = new IOException("Cancelled by user.");
                break;
            }
            int requestCount = state.retries - maxRetries; // from 0 to max_retries.
            if (requestCount > 0) {
                StringBuilder sb = new StringBuilder("retry count: ");
                sb.append(requestCount);
                sb.insert(0, "seq=" + state.seq + " ");
                Log.e("Http", sb.toString());
            }
            try {
                return openStream(state, "GET");
            } catch (IOException e) {
                throwable = e;
                Log.e("Http", "", e);
                if (e instanceof InterruptedIOException) {
                    break;
                }
            }

            maxRetries--;
        }
        throw sneakyThrow(throwable);
    }

    public HttpResponse getResponseStream() {
        return new HttpResponse(getStream());
    }

    /**
     * A POST with no progress reporting.
     */
    public Response<String> post() {
        return postWithProgress(null);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Decodes the body as UTF-8 for a log line and returns an empty string on failure.
     */
    private static String readBody(ByteArrayInputStream istrm) {
        BufferedReader reader = null;
        try {
            char[] buff = new char[1024];
            StringBuffer sb = new StringBuffer(1024);
            reader = new BufferedReader(new InputStreamReader(istrm,
                    Charset.forName("utf8")));

            int l;
            while ((l = reader.read(buff)) != -1) {
                sb.append(buff, 0, l);
            }

            reader.close();

            return sb.toString();
        } catch (Exception e) {
            Log.e("Http", "", e);
        } finally {
            // Runs on every path, moving the stream back to its mark, the start unless marked, so
            // the bytes are still there to send.
            istrm.reset();
        }

        return "";
    }

    /**
     * Reads up to 1024 characters at a time as UTF-8 and closes the stream and reader whether
     * reading succeeds, fails or is cancelled.
     */
    private static String readStream(InputStream istrm, RequestState request)
            throws IOException {
        char[] buff = new char[1024];
        StringBuilder sb = new StringBuilder(1024);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(istrm,
                    Charset.forName("utf8")));

            int l;
            while (!request.cancelled && ((l = reader.read(buff)) != -1)) {
                sb.append(buff, 0, l);
            }

            // A cancel during reading discards the partial text and throws instead of returning
            // it.
            if (request.cancelled) {
                throw new IOException("Cancelled by user.");
            } else {
                return sb.toString();
            }
        } finally {
            istrm.close();
            reader.close();
        }
    }

    /**
     * Plain holder with public mutable fields; body may be null when no response body could be
     * opened.
     */
    public static class Response<T> {
        public T body;
        public int statusCode;
        public Map<String, List<String>> headers;

        public Response(T result, int code, Map<String, List<String>> headers) {
            this.body = result;
            this.statusCode = code;
            this.headers = headers;
        }
    }

    /**
     * For url "/p" and query "a=1" this gives "/p?a=1"; for "/p?x=2" it gives "/p?x=2&a=1". A null
     * or empty query leaves the url unchanged.
     */
    private static String appendQuery(String url, String query) {
        if (query == null || "".equals(query)) {
            return url;
        } else {
            StringBuilder sb = new StringBuilder(2048);
            if (url.indexOf("?") != -1) {
                sb.append(url);
                sb.append("&");
            } else {
                sb.append(url);
                sb.append("?");
            }

            sb.append(query);
            return sb.toString();
        }
    }

    /**
     * Passes every read, skip, mark and reset to the wrapped stream and adds a disconnect on
     * close, tying the connection's lifetime to the stream handed to the caller.
     */
    public static class ConnectionInputStream extends InputStream {
        private final HttpURLConnection connection;
        private final InputStream stream;

        public ConnectionInputStream(HttpURLConnection connection, InputStream stream) {
            this.connection = connection;
            this.stream = stream;
        }

        @Override
        public int available() throws IOException {
            return stream.available();
        }

        @Override
        public void close() throws IOException {
            // Disconnects even if closing the wrapped stream throws. A null stream is skipped.
            try {
                if (stream != null) {
                    stream.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        @Override
        public synchronized void mark(int readlimit) {
            stream.mark(readlimit);
        }

        @Override
        public boolean markSupported() {
            return stream.markSupported();
        }

        @Override
        public int read() throws IOException {
            return stream.read();
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            return stream.read(buffer);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            return stream.read(buffer, offset, length);
        }

        @Override
        public synchronized void reset() throws IOException {
            stream.reset();
        }

        @Override
        public long skip(long n) throws IOException {
            return stream.skip(n);
        }
    }
}
