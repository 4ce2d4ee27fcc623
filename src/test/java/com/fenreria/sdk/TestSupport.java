/*
 * Shared helpers for the tests: a loopback HTTP server on the JDK's com.sun.net.httpserver that
 * records each routed request, response helpers, full stream reading, polling that keeps the main
 * looper running, and reflective reset of singletons. Handlers run on a cached thread pool, which
 * is why requests is a copy-on-write list the test thread can read while handlers add to it.
 */
package com.fenreria.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

/** A loopback HTTP server that records requests, and waiting that idles the main looper. */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * One recorded request, with its body already decoded as UTF-8 text.
     */
    static final class Request {
        final String method;
        final String uri;
        final Headers headers;
        final String body;

        Request(String method, String uri, Headers headers, String body) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }
    }

    static final class Server implements AutoCloseable {
        final List<Request> requests = new CopyOnWriteArrayList<>();
        private final HttpServer http;

        Server() throws IOException {
            // Port 0 lets the system pick a free port; url() reads the chosen port back.
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // Without an executor the server would run handlers one at a time on its dispatcher
            // thread; the pool lets concurrent loader requests proceed.
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
        }

        String url(String path) {
            // Uses the numeric loopback address the server is bound to.
            return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort() + path;
        }

        /** Records each request to the path, its body gunzipped when gzip-encoded, then answers. */
        Server on(String path, HttpHandler handler) {
            // Contexts match by path prefix, so this handler also gets longer paths under the same
            // prefix; the request body is consumed here before the handler runs.
            http.createContext(path, exchange -> {
                byte[] body = read(exchange.getRequestBody());
                if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    body = read(new GZIPInputStream(new java.io.ByteArrayInputStream(body)));
                }
                requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                        exchange.getRequestHeaders(), new String(body, StandardCharsets.UTF_8)));
                handler.handle(exchange);
            });
            return this;
        }

        int count(String path) {
            int n = 0;
            for (Request r : requests) {
                // Matching uses the start of the raw request URI, so requests with a query string
                // on the same path count too.
                n += r.uri.startsWith(path) ? 1 : 0;
            }
            return n;
        }

        @Override
        public void close() {
            http.stop(0);
        }
    }

    static void respond(HttpExchange exchange, int code, String body, String... headers) throws IOException {
        // Header names and values come in pairs, name then value.
        for (int i = 0; i < headers.length; i += 2) {
            exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // -1 tells the server there is no body, while 0 would mean a chunked body of unknown
        // length, so an empty body such as the 304 answer sends -1.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static HttpHandler answer(int code, String body, String... headers) {
        return exchange -> respond(exchange, code, body, headers);
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The ten-second deadline is checked only after a failed condition, so a condition that
        // already holds returns on the first pass without sleeping.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling each round runs work posted to the main looper before the condition is
            // tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Clears a singleton so that each test starts from the program's own first call. */
    static void reset(Class<?> type, String field) throws ReflectiveOperationException {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        // The field is static, so the target object is null.
        f.set(null, null);
    }
}
