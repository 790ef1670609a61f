/*
 * Runs Net against a local JDK HttpServer on a free port, started before each test and stopped
 * after it. /echo returns the method, raw query, X-Test header and body as one space-separated
 * line, so tests see exactly what Net sent. /file returns fixed bytes and /missing a 404 with a
 * body. The tests cover query re-encoding, error bodies returned as text, multipart posts with
 * headers kept out of the HTTP log, file download, and an async batch.
 */
package com.fenrofen.utils.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetTest {

    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the method, the raw query, the X-Test header and the body back as text.
        server.createContext("/echo", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // An absent X-Test header appears as "null" through string concatenation, and an
                // empty body leaves a trailing space, as the expected texts show.
                String text = ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery()
                        + " " + ex.getRequestHeaders().getFirst("X-Test") + " " + new String(readAll(ex.getRequestBody()), "UTF-8");
                reply(ex, 200, text.getBytes("UTF-8"));
            }
        });
        server.createContext("/file", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // The bytes include 0 and 255, which shows the download writes them unchanged.
                reply(ex, 200, new byte[]{1, 2, 3, 0, (byte) 255});
            }
        });
        server.createContext("/missing", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                reply(ex, 404, "not here".getBytes("UTF-8"));
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, so the next test binds a new one.
        server.stop(0);
    }

    @Test
    public void getReencodesQueryValuesAndReturnsErrorBodies() throws IOException {
        // Spaces become +, the already-encoded %26 stays as it is, and the = inside a value
        // becomes %3D. The & and = that separate pairs are kept.
        assertEquals("GET q=a+b%26c&t=x%3Dy null ", Net.get(base + "/echo?q=a b%26c&t=x=y"));
        // A 404 still returns its body text instead of throwing.
        assertEquals("not here", Net.get(base + "/missing"));
    }

    @Test
    public void postSendsHeadersAndMultipartFields() throws IOException {
        TreeMap<String, String> header = new TreeMap<String, String>();
        header.put("X-Test", "signed");
        Map<String, Object> content = new HashMap<String, Object>();
        content.put("token", "abc");
        content.put("count", 3);
        // The HTTP log holds neither the headers nor the body.
        final StringBuilder log = new StringBuilder();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.append(record.getMessage()).append('\n');
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The handler captures anything published on the logger named after OkHttpClient during
        // the post, and is removed right after so later tests are unaffected.
        Logger.getLogger(OkHttpClient.class.getName()).addHandler(handler);
        String answer = Net.post(base + "/echo", header, content);
        Logger.getLogger(OkHttpClient.class.getName()).removeHandler(handler);
        assertFalse(log.toString(), log.toString().contains("signed") || log.toString().contains("abc"));
        // The "null" here is the raw query, since the POST URL has none; the header value follows
        // it.
        assertTrue(answer, answer.startsWith("POST null signed "));
        assertTrue(answer, answer.contains("name=\"token\"") && answer.contains("abc"));
        assertTrue(answer, answer.contains("name=\"count\""));
    }

    @Test(expected = IllegalArgumentException.class)
    public void postRefusesEmptyContent() throws IOException {
        // An empty content map is refused with an exception before any request is made.
        Net.post(base + "/echo", null, new HashMap<String, Object>());
    }

    @Test
    public void downloadFileWritesTheBody() throws IOException {
        File f = File.createTempFile("net", ".bin");
        // The file starts with 100 bytes. Afterwards it holds only the 5 body bytes, so existing
        // content is replaced rather than appended to or left trailing.
        Files.write(f.toPath(), new byte[100]);
        Net.downloadFile(f, base + "/file");
        assertArrayEquals(new byte[]{1, 2, 3, 0, (byte) 255}, Files.readAllBytes(f.toPath()));
    }

    @Test
    public void asyncGetRequestHandsResultsInOrderWithNullForFailures() throws Exception {
        final String[][] got = new String[1][];
        Net.AsyncGetRequest request = new Net.AsyncGetRequest(new Net.AsyncGetRequest.OnRequestResult() {
            @Override
            public void onRequestResult(String[] result) {
                got[0] = result;
            }
        });
        // The middle URL points at port 1 on loopback, where a connection is expected to fail.
        request.execute(base + "/echo?a=1", "http://127.0.0.1:1/none", base + "/missing");
        // get waits for the background work, but the callback is posted to the main looper; idle
        // then runs it.
        request.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Results keep the order of the URLs: a failed request gives null, while the 404 still
        // gives its body.
        assertEquals("GET a=1 null ", got[0][0]);
        assertNull(got[0][1]);
        assertEquals("not here", got[0][2]);
    }

    /**
     * Reads in 4 KB chunks until end of stream and returns every byte read.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        // The body length goes in the response headers before the body is written, and closing the
        // stream ends the exchange.
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
