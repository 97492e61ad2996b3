/*
 * Integration tests that start the proxy on 28090 and plain and HTTPS test targets on 28091 and
 * 28092, then call through it. Most calls go through RemoteProxy interfaces whose @Server
 * annotations point at the proxy, and some are raw HttpURLConnection requests with the target
 * headers set by hand. Proxy, targets and their recorded requests are shared by all tests, so
 * every test that reaches a target must take its own request and body, or a later test reads a
 * stale one.
 */
package com.brisavel.remote.http.server;

import com.brisavel.remote.http.SslTest;
import com.brisavel.remote.http.TestServer;
import com.brisavel.remote.http.annotation.HttpMapping;
import com.brisavel.remote.http.annotation.body.JsonBody;
import com.brisavel.remote.http.request.HttpRequestBody;
import com.brisavel.remote.http.request.HttpRequestInfo;
import com.brisavel.remote.net.annotation.Server;
import com.brisavel.remote.net.annotation.Ssl;
import com.brisavel.remote.proxy.RemoteProxy;
import com.sun.net.httpserver.HttpExchange;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.FullHttpRequest;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FrontProxyServerTest {
    static final int PROXY = 28090, TARGET = 28091;
    /**
     * 16 << 20 = 16,777,216 characters of 'x', which the target serves at /big.
     */
    static final String BIG = StringUtils.repeat('x', 16 << 20);
    static Channel proxy;
    static TestServer target, httpsTarget;

    public static class Named {
        public String name;
    }

    @Server(host = "localhost", port = TARGET, proxyHost = "127.0.0.1", proxyPort = PROXY)
    interface ProxiedRemote {
        @HttpMapping(uri = "/get?x=1")
        Named get();

        @HttpMapping(method = "POST", uri = "/post")
        Named post(@JsonBody Named body);

        @HttpMapping(uri = "/big")
        byte[] big();
    }

    @Server(schema = "https", host = "localhost", port = TARGET + 1, proxyHost = "127.0.0.1", proxyPort = PROXY)
    @Ssl(keyStore = "localhost.p12", keyPassword = "changeit", trustStore = "trust.p12", trustPassword = "changeit")
    interface HttpsRemote {
        @HttpMapping(uri = "/secure")
        Named secure();
    }

    @Server(host = "127.0.0.1", port = TARGET + 2, proxyHost = "127.0.0.1", proxyPort = PROXY)
    interface DownRemote {
        @HttpMapping(uri = "/down")
        String down();
    }

    @BeforeAll
    static void start() throws Exception {
        proxy = FrontProxyServer.start(PROXY);
        // DELETE gets 204 with an empty body, /big gets BIG as octet-stream, and any other request
        // gets the same JSON object.
        target = new TestServer(TARGET, false, exchange -> "DELETE".equals(exchange.getRequestMethod())
                ? new TestServer.Answer(204, "text/plain", "") : "/big".equals(exchange.getRequestURI().getPath())
                ? new TestServer.Answer(200, "application/octet-stream", BIG) : TestServer.json("{\"name\":\"target\"}"));
        httpsTarget = new TestServer(TARGET + 1, true, exchange -> TestServer.json("{\"name\":\"secure\"}"));
    }

    @AfterAll
    static void stop() {
        proxy.close();
        target.close();
        httpsTarget.close();
    }

    static HttpExchange received(TestServer on, String body) throws InterruptedException {
        HttpExchange exchange = on.requests.take();
        assertEquals(body, on.bodies.take());
        // The proxy sets Host from _target_host_, and every target checked here is addressed as
        // localhost, so a Host copied from the client would fail this.
        assertTrue(exchange.getRequestHeaders().getFirst("Host").startsWith("localhost"));
        // No header whose lowercased name starts with _target may reach the target, because the
        // proxy strips them before forwarding.
        exchange.getRequestHeaders().keySet().forEach(name -> assertTrue(!name.toLowerCase().startsWith("_target")));
        return exchange;
    }

    @Test
    void getAndJsonPostReachTheTargetThroughTheProxy() throws Exception {
        ProxiedRemote remote = RemoteProxy.create(ProxiedRemote.class);
        assertEquals("target", remote.get().name);
        // The query string travels with the URI, and a GET sends no body, so an empty body is
        // expected.
        assertEquals("/get?x=1", received(target, "").getRequestURI().toString());
        Named named = new Named();
        named.name = "posted";
        assertEquals("target", remote.post(named).name);
        HttpExchange exchange = received(target, "{\"name\":\"posted\"}");
        assertEquals("POST", exchange.getRequestMethod());
        assertTrue(exchange.getRequestHeaders().getFirst("Content-Type").startsWith("application/json"));
    }

    @Test
    void httpsTargetWithTheSslSettingsInTheHeader() throws Exception {
        assertEquals("secure", RemoteProxy.create(HttpsRemote.class).secure().name);
        assertNull(received(httpsTarget, "").getRequestHeaders().getFirst("_target_ssl_"));
    }

    @Test
    void largeChunkedAnswerArrivesWhole() throws Exception {
        // The proxy buffers all 16,777,216 bytes before answering and closes the channel only
        // after the write completes, so a shorter array means the answer was cut off.
        assertEquals(BIG.length(), RemoteProxy.create(ProxiedRemote.class).big().length);
        received(target, "");
    }

    @Test
    void httpsForwardClosesItsConnectionToTheTarget() throws Exception {
        // A raw TLS listener on 28094, bound to loopback with a backlog of one, plays the target
        // so the test can see what the proxy does with the connection after the answer.
        try (ServerSocket listener = TestServer.serverSslContext().getServerSocketFactory().createServerSocket(TARGET + 3, 1, InetAddress.getLoopbackAddress())) {
            Future<Integer> afterAnswer = Executors.newSingleThreadExecutor().submit(() -> {
                try (Socket socket = listener.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    while (!in.readLine().isEmpty()) ;
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(StandardCharsets.UTF_8));
                    socket.setSoTimeout(3000);
                    // The result encodes what the proxy did next. -1 means end of stream, so the
                    // proxy closed the connection, 0 means it stayed open and silent for 3 s, and
                    // -1 is also returned for any other I/O error.
                    try {
                        return in.read();
                    } catch (SocketTimeoutException e) {
                        return 0;
                    } catch (IOException e) {
                        return -1;
                    }
                }
            });
            // No body was written, so send has not connected yet and these headers can still be
            // added. getResponseCode below sends the request.
            HttpURLConnection connection = send("GET", null, null, null);
            connection.setRequestProperty("_target_schema_", "https");
            connection.setRequestProperty("_target_port_", String.valueOf(TARGET + 3));
            connection.setRequestProperty("_target_ssl_", SslTest.properties(true).serialize());
            assertEquals(200, connection.getResponseCode());
            // The per-call SSL client is closed after its answer, so the listener sees its
            // connection closed rather than left idle.
            assertEquals(-1, afterAnswer.get());
        }
    }

    @Test
    void targetDownGivesTheProxyErrorAnswer() {
        // No server is started on 28093, so the forward fails to connect and the proxy answers 500
        // with the exception message as its body.
        assertTrue(RemoteProxy.create(DownRemote.class).down().contains("Connection refused"));
    }

    /** sends straight to the proxy, as curl would, with the target headers set by hand */
    static HttpURLConnection send(String method, String rawType, String contentType, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PROXY + "/items/5").openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("_target_host_", "localhost");
        connection.setRequestProperty("_target_port_", String.valueOf(TARGET));
        connection.setRequestProperty("_target_raw_type_", rawType);
        // Writing the body opens the connection, so no header can be added after this. Callers add
        // headers only when body is null.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        return connection;
    }

    @Test
    void answerWithoutBodyComesBackWithItsStatus() throws Exception {
        // DELETE forwards no body and the target's 204 has no entity, yet the status must still
        // come back with an empty body.
        assertEquals(204, send("DELETE", null, null, null).getResponseCode());
        assertEquals("DELETE", received(target, "").getRequestMethod());
    }

    @Test
    void rawBodyWithoutCharsetArrivesAsSent() throws Exception {
        // application/json has no charset, so the proxy decodes and re-encodes the RAW body as
        // UTF-8, and the non-ASCII text must arrive byte for byte.
        String json = "{\"city\":\"東京\",\"pop\":13960000}";
        assertEquals(200, send("POST", "RAW", "application/json", json.getBytes(StandardCharsets.UTF_8)).getResponseCode());
        received(target, json);
    }

    /** the multipart codecs' temporary files */
    static Set<String> temporaryUploads() {
        // Snapshot of tmpdir file names starting with FUp_, compared before and after a multipart
        // forward.
        return new HashSet<>(Arrays.asList(new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("FUp_"))));
    }

    @Test
    void multipartRequestArrivesWithItsParts() throws Exception {
        Set<String> uploads = temporaryUploads();
        HttpRequestInfo info = new HttpRequestInfo();
        info.setMethod("POST");
        info.setHost("localhost");
        info.setUri("/upload");
        info.setRawBodyType("FORM-DATA");
        Map<String, Object> parts = new LinkedHashMap<>();
        parts.put("text", "东京 · 浅草");
        parts.put("file", StringUtils.repeat("file bytes", 2000).getBytes());
        info.setReqBody(HttpRequestBody.builder().contentType("text/plain").body(parts).build());
        // The multipart body and its Content-Type, boundary included, come from the project's own
        // request builder and are then sent by hand with rawType FORM-DATA.
        FullHttpRequest request = info.httpRequest();
        byte[] body = new byte[request.content().readableBytes()];
        request.content().readBytes(body);
        assertEquals(200, send("POST", "FORM-DATA", request.headers().get("Content-Type"), body).getResponseCode());

        HttpExchange exchange = target.requests.take();
        String received = target.bodies.take();
        // The target's body must open with the boundary named in its Content-Type, which the proxy
        // carries over from the client.
        String boundary = exchange.getRequestHeaders().getFirst("Content-Type").split("boundary=")[1];
        assertTrue(received.startsWith("--" + boundary));
        assertTrue(received.contains("name=\"text\"") && received.contains("东京 · 浅草"));
        assertTrue(received.contains("name=\"file\"") && received.contains("file bytes"));
        // No temporary upload file may outlive the forward, so the decoder's destroy must remove
        // whatever it created.
        assertEquals(uploads, temporaryUploads());
    }
}
