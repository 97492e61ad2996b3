package com.brisavel.remote.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** A local HTTP(S) server on a fixed port (annotations need constants) for the tests: records each request and answers with the given function. */
public class TestServer implements AutoCloseable {
    /**
     * Each request adds its body to bodies first and then its exchange here; taking from both
     * keeps them paired.
     */
    public final BlockingQueue<HttpExchange> requests = new LinkedBlockingQueue<>();
    public final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    private final HttpServer server;

    /** answer: status, content type, body */
    public static final class Answer {
        final int status;
        final String contentType;
        final String body;

        public Answer(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    public TestServer(int port, boolean https, Function<HttpExchange, Answer> answer) throws Exception {
        if (https) {
            // A backlog of 0 means the system default.
            HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(serverSslContext()));
            server = httpsServer;
        } else {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        }
        // The "/" context matches every request path.
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                bodies.add(IOUtils.toString(in, StandardCharsets.UTF_8));
            }
            requests.add(exchange);
            Answer a = answer.apply(exchange);
            byte[] bytes = a.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", a.contentType);
            exchange.getResponseHeaders().add("X-Test", "yes");
            // answers over 1 MB go out chunked
            exchange.sendResponseHeaders(a.status, bytes.length == 0 ? -1 : bytes.length > (1 << 20) ? 0 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public static Answer json(String body) {
        return new Answer(200, "application/json", body);
    }

    /**
     * Loads localhost.p12 with password changeit; the null trust managers and random source mean
     * the defaults are used.
     */
    public static SSLContext serverSslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = TestServer.class.getResourceAsStream("/localhost.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public void close() {
        // A delay of 0 stops without waiting for open exchanges to finish.
        server.stop(0);
    }
}
