/*
 * Robolectric tests for the HTTP layer against a local TestSupport.Server that records every
 * request. They cover query and body encoding, chunked replies, a retry after a failed decode,
 * conditional GET headers taken from an OfflineStore, and SignedRequest's signing and main-thread
 * delivery. They also cover error-status streams, error callbacks and cancel. A new server starts
 * before each test and is closed after it.
 */
package com.fenreria.sdk;

import static com.fenreria.sdk.TestSupport.answer;
import static com.fenreria.sdk.TestSupport.await;
import static com.fenreria.sdk.TestSupport.respond;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    private TestSupport.Server server;

    @Before
    public void setUp() throws IOException {
        server = new TestSupport.Server();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void getSendsParamsAndPostSendsBody() throws Exception {
        // Echoes the method and the raw URI, so the test sees exactly how params were encoded.
        server.on("/echo", exchange -> respond(exchange, 200, exchange.getRequestMethod() + " " + exchange.getRequestURI()));

        // Params are key/value varargs: "a b" is form-encoded as a+b, and a null value is sent
        // empty, which gives q=a+b&n=.
        HttpClient.Response<String> get = new HttpClient.HttpRequestBuilder(server.url("/echo"))
                .setParams("q", "a b", "n", null).build().get();
        assertEquals(200, get.statusCode);
        assertEquals("GET /echo?q=a+b&n=", get.body);

        HttpClient.Response<String> post = new HttpClient.HttpRequestBuilder(server.url("/echo"))
                .setBody("payload".getBytes("UTF-8")).build().post();
        assertEquals("POST /echo", post.body);
        // requests.get(1) is the POST; its body arrives as sent, while its URI carries no query.
        assertEquals("payload", server.requests.get(1).body);
    }

    @Test
    public void aChunkedReplyWithCrlfLineBreaksComesBackAsSent() throws Exception {
        String json = "{\r\n  \"code\": 0,\r\n  \"msg\": \"ok\"\r\n}";
        server.on("/chunked", exchange -> {
            // A length of 0 makes the JDK server use chunked transfer encoding, and the CRLF line
            // breaks must come back byte for byte.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(json.getBytes("UTF-8"));
            exchange.close();
        });

        assertEquals(json, new HttpClient.HttpRequestBuilder(server.url("/chunked")).build().get().body);
    }

    @Test
    public void retriesAfterAnIoError() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        server.on("/flaky", exchange -> {
            // The first answer claims gzip but is not, so decoding it fails.
            String encoding = calls.incrementAndGet() == 1 ? "gzip" : "identity";
            // The trailing pair sets the Content-Encoding header; the client is expected to
            // recover from the failed decode by asking again.
            respond(exchange, 200, "ok", "Content-Encoding", encoding);
        });

        HttpClient.Response<String> response = new HttpClient.HttpRequestBuilder(server.url("/flaky")).build().get();

        assertEquals("ok", response.body);
        // Exactly two calls: one failed attempt and one retry.
        assertEquals(2, calls.get());
    }

    @Test
    public void conditionalGetSendsValidatorsOnlyWithCachedFileAndHeaders() throws Exception {
        server.on("/page.html", answer(304, ""));
        Context context = RuntimeEnvironment.getApplication();
        // HttpClient2 reads the cached headers and body it validates against from this
        // OfflineStore.
        OfflineStore store = new OfflineStore(context, new OfflineConfigStore(context, false));
        HttpClient2 client = new HttpClient2(store);
        String url = server.url("/page.html");
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("ETag", Arrays.asList("\"v1\""));
        headers.put("Last-Modified", Arrays.asList("Tue, 01 Dec 2026 00:00:00 GMT"));

        // With headers saved but no body, the first fetch must send no If-None-Match.
        store.saveHeaders(url, headers);
        client.fetchHtml(context, url, null, 5000).close();
        assertNull(server.requests.get(0).headers.getFirst("If-None-Match"));

        // Once a body is cached as well, ETag is sent as If-None-Match and Last-Modified as
        // If-Modified-Since, and the server's 304 reaches the caller.
        store.saveBody(url, "<html></html>".getBytes("UTF-8"));
        HttpResponse response = client.fetchHtml(context, url, null, 5000);
        // Closed before the assertions; the status code is still read after close.
        response.close();
        assertEquals(304, response.getStatusCode());
        assertEquals("\"v1\"", server.requests.get(1).headers.getFirst("If-None-Match"));
        assertEquals("Tue, 01 Dec 2026 00:00:00 GMT", server.requests.get(1).headers.getFirst("If-Modified-Since"));
    }

    @Test
    public void signedRequestsDeliverOnTheMainThread() throws Exception {
        server.on("/api", exchange -> respond(exchange, 200, "{\"name\":\"n\",\"count\":3}"));
        List<Object> results = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        // Each callback records its thread, so the test can check that every delivery ran on the
        // main looper's thread.
        SuccessCallback<String> text = data -> {
            results.add(data);
            threads.add(Thread.currentThread());
        };
        SuccessCallback<Item> item = new SuccessCallback<Item>() {
            @Override
            public void onSuccess(Item data) {
                results.add(data.name + data.count);
                threads.add(Thread.currentThread());
            }
        };
        Map<String, String> params = new HashMap<>();
        params.put("a", "1");

        // A String payload is sent as a POST body, and a map goes into the query, as the asserts
        // on requests 0 and 1 show.
        SignedRequest.request(server.url("/api"), "data", text, null);
        await(() -> results.size() == 1);
        // The JSON reply fills Item by key, so name "n" and count 3 give "n3".
        SignedRequest.request(server.url("/api"), params, item, null);
        await(() -> results.size() == 2);
        // Signed twice with the same map, to check that the signed URI repeats exactly and that
        // the caller's map is left as it was.
        SignedRequest.requestSigned(server.url("/api"), params, "secret", text, null);
        await(() -> results.size() == 3);
        SignedRequest.requestSigned(server.url("/api"), params, "secret", text, null);
        await(() -> results.size() == 4);

        assertEquals("{\"name\":\"n\",\"count\":3}", results.get(0));
        assertEquals("n3", results.get(1));
        for (Thread thread : threads) {
            assertEquals(Looper.getMainLooper().getThread(), thread);
        }
        assertEquals("POST", server.requests.get(0).method);
        assertEquals("data", server.requests.get(0).body);
        assertEquals("/api?a=1", server.requests.get(1).uri);
        String signed = server.requests.get(2).uri;
        StringBuilder md5 = new StringBuilder();
        // The expected signature is the MD5 of the sorted pairs with appSecret added. %02x on a
        // negative byte adds 256 to it, so this matches the masked hex in SignatureUtils.
        for (byte b : MessageDigest.getInstance("MD5").digest("a=1&appSecret=secret".getBytes("UTF-8"))) {
            md5.append(String.format("%02x", b));
        }
        assertTrue(signed, signed.contains("signature=" + md5));
        // The secret is part of the hash but must not appear in the URI.
        assertFalse(signed.contains("appSecret"));
        assertEquals(signed, server.requests.get(3).uri);
        // Still one entry, so signing added neither appSecret nor the signature to the caller's
        // map.
        assertEquals(1, params.size());
    }

    @Test
    public void aStreamWithAnErrorStatusHasNoBody() throws Exception {
        server.on("/missing", answer(404, "not here"));

        // For a 404 the response keeps the status code, but its stream body is null.
        HttpClient.Response<InputStream> response = new HttpClient.HttpRequestBuilder(server.url("/missing")).build().getStream();

        assertEquals(404, response.statusCode);
        assertNull(response.body);
    }

    @Test
    public void errorsReachTheErrorCallbackAndCancelSilencesBoth() throws Exception {
        server.on("/missing", answer(404, ""));
        server.on("/slow", exchange -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            respond(exchange, 200, "late");
        });
        List<String> errors = new ArrayList<>();
        List<String> successes = new ArrayList<>();

        // An empty 404 reaches the error callback with its code and a null message, which prints
        // as "404 null".
        SignedRequest.<String>request(server.url("/missing"), new HashMap<>(), successes::add,
                (code, message) -> errors.add(code + " " + message));
        await(() -> errors.size() == 1);
        assertEquals("404 null", errors.get(0));

        // cancel is called at once, while the server is still sleeping for 300 ms.
        SignedRequest.<String>request(server.url("/slow"), "x", successes::add,
                (code, message) -> errors.add(code + " " + message)).cancel();
        // Sleeping past the 300 ms delay lets the late reply arrive; after cancel, neither
        // callback may fire for it.
        Thread.sleep(600);
        await(() -> true);
        assertEquals(1, errors.size());
        assertTrue(successes.isEmpty());
    }

    /**
     * Its fields take their values from the reply's JSON keys "name" and "count".
     */
    static class Item {
        String name;
        int count;
    }
}
