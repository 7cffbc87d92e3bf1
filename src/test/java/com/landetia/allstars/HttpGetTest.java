/*
 * Runs httpGet against a local HttpServer whose one handler records the request headers and
 * answers 200 only for /latest and 404 otherwise, both with the same JSON body. The tests check
 * that a 200 yields the body with GitHub-style headers, and that another status or a port with no
 * listener yields null.
 */
package com.landetia.allstars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The update check against a server that the test starts on loopback. */
@RunWith(RobolectricTestRunner.class)
public class HttpGetTest {
    private HttpServer server;
    private final Map<String, String> seen = new ConcurrentHashMap<>();

    @Before
    public void serve() throws Exception {
        // Port 0 lets the OS pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            seen.put("Accept", ex.getRequestHeaders().getFirst("Accept"));
            seen.put("User-Agent", ex.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = "{\"tag_name\":\"v2\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/latest") ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void okGivesTheBodyAndSendsGitHubHeaders() {
        assertEquals("{\"tag_name\":\"v2\"}", SmasActivity.httpGet(url("/latest")));
        assertEquals("application/vnd.github+json", seen.get("Accept"));
        // The header must be set by httpGet itself, not left at the JDK's default value.
        assertNotEquals("Java/" + System.getProperty("java.version"), seen.get("User-Agent"));
        assertNotNull(seen.get("User-Agent"));
    }

    @Test
    public void otherStatusOrNoServerGivesNull() throws Exception {
        // A 404 still carries a body, so null here shows that the body is dropped for any status
        // but 200.
        assertNull(SmasActivity.httpGet(url("/missing")));
        int closed;
        // Binding port 0 and then closing the socket leaves a port that nothing listens on, so the
        // connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertNull(SmasActivity.httpGet("http://127.0.0.1:" + closed + "/latest"));
    }
}
