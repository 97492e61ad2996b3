/*
 * Checks that interfaces marked client = "apache" send requests through Apache HttpClient, and
 * that the default client does not. It starts a plain test server and a TLS test server, each
 * returning fixed JSON. It calls them through RemoteProxy and reads back each recorded request
 * from the server's queues. It then checks the decoded name, a response header, the method, the
 * content type, the body and whether Accept-Encoding was sent.
 */
package com.brisavel.remote.http;

import com.brisavel.remote.http.annotation.HttpMapping;
import com.brisavel.remote.http.annotation.body.JsonBody;
import com.brisavel.remote.http.annotation.body.UrlEncodedBody;
import com.brisavel.remote.http.annotation.body.XmlBody;
import com.brisavel.remote.http.response.ResWithHeader;
import com.brisavel.remote.net.annotation.Server;
import com.brisavel.remote.net.annotation.Ssl;
import com.brisavel.remote.proxy.RemoteProxy;
import com.sun.net.httpserver.HttpExchange;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Apache HttpClient adds Accept-Encoding to every request, the Netty client never does. */
class ApacheClientTest {
    /**
     * The TLS server listens on PORT + 1, which is 28088.
     */
    static final int PORT = 28087;
    static TestServer server, httpsServer;

    public static class Named implements ResWithHeader {
        public String name;
        final Map<String, String> headers = new HashMap<>();

        @Override
        public void addHeader(String name, String value) {
            // Lowercased keys let the tests look up "x-test" however the server spelled it.
            headers.put(name.toLowerCase(), value);
        }
    }

    /**
     * Sets the sub-property to "apache.http", because client and scheme are joined with a dot.
     */
    @Server(host = "127.0.0.1", port = PORT, client = "apache")
    interface ApacheRemote {
        @HttpMapping(uri = "/get")
        Named get();

        @HttpMapping(method = "POST", uri = "/json")
        Named json(@JsonBody Named body);

        @HttpMapping(method = "POST", uri = "/form")
        Named form(@UrlEncodedBody String body);

        @HttpMapping(method = "PUT", uri = "/xml")
        Named xml(@XmlBody Named body);
    }

    /**
     * Both stores are read from the test classpath when the interface is set up. A missing file
     * fails with IllegalArgumentException.
     */
    @Server(schema = "https", host = "localhost", port = PORT + 1, client = "apache")
    @Ssl(keyStore = "localhost.p12", keyPassword = "changeit", trustStore = "trust.p12", trustPassword = "changeit")
    interface ApacheHttpsRemote {
        @HttpMapping(uri = "/secure")
        Named secure();
    }

    /**
     * client is left at its default, "netty", and the interface targets the same server as
     * ApacheRemote.
     */
    @Server(host = "127.0.0.1", port = PORT)
    interface NettyRemote {
        @HttpMapping(method = "POST", uri = "/json")
        Named json(@JsonBody Named body);
    }

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer(PORT, false, exchange -> TestServer.json("{\"name\":\"apache\"}"));
        httpsServer = new TestServer(PORT + 1, true, exchange -> TestServer.json("{\"name\":\"secure\"}"));
    }

    @AfterAll
    static void stop() {
        server.close();
        httpsServer.close();
    }

    static Named named(String name) {
        Named named = new Named();
        named.name = name;
        return named;
    }

    /**
     * take blocks until the server records a request, and requests are consumed in arrival order.
     * So each call must be followed by exactly one received, or later checks would read an earlier
     * request. The startsWith check accepts a charset suffix such as "application/json;
     * charset=UTF-8".
     */
    static HttpExchange received(TestServer on, String method, String contentType, String body) throws InterruptedException {
        HttpExchange exchange = on.requests.take();
        assertEquals(body, on.bodies.take());
        assertEquals(method, exchange.getRequestMethod());
        if (contentType != null)
            assertTrue(exchange.getRequestHeaders().getFirst("Content-Type").startsWith(contentType));
        return exchange;
    }

    @Test
    void getIsDecodedWithStatusAndHeaders() throws Exception {
        Named named = RemoteProxy.create(ApacheRemote.class).get();
        assertEquals("apache", named.name);
        assertEquals("yes", named.headers.get("x-test"));
        // A GET is expected with an empty body, and an Accept-Encoding value that includes gzip.
        assertTrue(received(server, "GET", null, "").getRequestHeaders().getFirst("Accept-Encoding").contains("gzip"));
    }

    @Test
    void bodiesAreSentByApache() throws Exception {
        ApacheRemote remote = RemoteProxy.create(ApacheRemote.class);
        remote.json(named("j"));
        // Each send is checked right after it, so the queued requests line up with the calls in
        // order.
        assertTrue(received(server, "POST", "application/json", "{\"name\":\"j\"}").getRequestHeaders().containsKey("Accept-Encoding"));
        remote.form("a=1&b=2");
        assertTrue(received(server, "POST", "application/x-www-form-urlencoded", "a=1&b=2").getRequestHeaders().containsKey("Accept-Encoding"));
        remote.xml(named("x"));
        assertTrue(received(server, "PUT", "application/xml", "<Named><name>x</name></Named>").getRequestHeaders().containsKey("Accept-Encoding"));
    }

    @Test
    void httpsWithKeyAndTrustStores() throws Exception {
        assertEquals("secure", RemoteProxy.create(ApacheHttpsRemote.class).secure().name);
        assertTrue(received(httpsServer, "GET", null, "").getRequestHeaders().containsKey("Accept-Encoding"));
    }

    @Test
    void nettyClientLeavesApacheOut() throws Exception {
        // The server answers every path with the same JSON, so the name is "apache" even though
        // the Netty client sent the call.
        assertEquals("apache", RemoteProxy.create(NettyRemote.class).json(named("n")).name);
        // getFirst returns null when the header is absent, which is what the Netty client
        // produces.
        assertNull(received(server, "POST", "application/json", "{\"name\":\"n\"}").getRequestHeaders().getFirst("Accept-Encoding"));
    }
}
