/*
 * Tests the proxy-built HTTP client against a local TestServer that is started once before all
 * tests and closed after them. The tests cover JSON decoding, retries driven by a custom strategy,
 * delivery of status and headers, failure on a non-JSON answer, and matching each answer to its
 * own request, including after a timeout. A further test builds a request line by hand. The static
 * counters and the seen field are shared by every test, so /flaky and /next must each be called
 * only by the one test that counts their hits.
 */
package com.brisavel.remote.http;

import com.brisavel.remote.annotation.Retry;
import com.brisavel.remote.context.RemoteMethodConfig;
import com.brisavel.remote.context.RemoteReqContext;
import com.brisavel.remote.context.RemoteResContext;
import com.brisavel.remote.http.annotation.HttpMapping;
import com.brisavel.remote.http.request.HttpRequestInfo;
import com.brisavel.remote.http.response.ResWithHeader;
import com.brisavel.remote.lifecycle.RetryStrategy;
import com.brisavel.remote.net.annotation.Server;
import com.brisavel.remote.proxy.RemoteProxy;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpRemoteTest {
    /**
     * Fixed so it can be used inside annotations; DownRemote uses PORT + 1, where nothing listens.
     */
    static final int PORT = 28081;
    /**
     * Counts hits on /flaky; only the first hit gets a 503, so the test expects exactly 2 after
     * one retry.
     */
    static final AtomicInteger FLAKY = new AtomicInteger();
    /**
     * Numbers the /next answers; the test expects n1 on its first call, so no other test may call
     * /next.
     */
    static final AtomicInteger NEXT = new AtomicInteger();
    /**
     * Overwritten on every retry decision, so after a successful retry it holds the final
     * attempt's response context.
     */
    static RemoteResContext seen;
    static TestServer server;

    public static class Item {
        public int id;
        public String name;
    }

    public static class ItemsWithHeaders implements ResWithHeader {
        public List<Item> items;
        final Map<String, String> headers = new HashMap<>();

        @Override
        public void addHeader(String name, String value) {
            // Names are lower-cased so lookups such as x-test and content-type work whatever case
            // the server sent; a repeated name keeps only its last value.
            headers.put(name.toLowerCase(), value);
        }
    }

    /** repeats on 503, keeps the last response context */
    public static class RepeatOn503 extends RetryStrategy {
        @Override
        public void onRetry(Object data, RemoteMethodConfig methodConfig, RemoteReqContext req, RemoteResContext res, Object[] args) {
        }

        @Override
        public boolean retryWhen(Object data, RemoteMethodConfig methodConfig, RemoteReqContext req, RemoteResContext res, Object[] args) {
            // Stored before deciding, so the context of the attempt that ends the retries survives
            // for the assertions.
            seen = res;
            // Only a 503 asks for another attempt; any other status ends the loop with that
            // response.
            return HttpResponseStatus.SERVICE_UNAVAILABLE.equals(res.getStatus());
        }
    }

    @Server(host = "127.0.0.1", port = PORT)
    interface ItemRemote {
        @HttpMapping(uri = "/items")
        List<Item> items();

        /**
         * The server fails only the first request, so a single retry under RepeatOn503 reaches the
         * 200 answer.
         */
        @Retry(value = 3, classes = RepeatOn503.class)
        @HttpMapping(uri = "/flaky")
        List<Item> flaky();

        @HttpMapping(uri = "/wrapped")
        ItemsWithHeaders wrapped();

        @HttpMapping(uri = "/text")
        Item notJson();

        @HttpMapping(uri = "/next")
        String next();

        @HttpMapping(uri = "/slow")
        String slow();
    }

    /**
     * No server listens here, so every attempt fails to connect; the type-level limit of 2 appears
     * in the expected exception message.
     */
    @Server(host = "127.0.0.1", port = PORT + 1)
    @Retry(2)
    interface DownRemote {
        @HttpMapping(uri = "/items")
        List<Item> items();
    }

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer(PORT, false, exchange -> {
            // Routes by path; /items and any unknown path fall to the default one-item list.
            switch (exchange.getRequestURI().getPath()) {
                case "/flaky":
                    if (FLAKY.incrementAndGet() == 1)
                        return new TestServer.Answer(503, "text/plain", "busy");
                    return TestServer.json("[{\"id\":2,\"name\":\"after\"}]");
                case "/wrapped":
                    return TestServer.json("{\"items\":[{\"id\":3,\"name\":\"w\"}]}");
                case "/text":
                    return new TestServer.Answer(200, "text/plain", "plain words");
                case "/next":
                    return new TestServer.Answer(200, "text/plain", "n" + NEXT.incrementAndGet());
                case "/slow":
                    // Long enough that the client's call ends in a TimeoutException, which the
                    // slow test expects; the late answer still gets written afterwards.
                    sleep(2300);
                    return new TestServer.Answer(200, "text/plain", "late");
                default:
                    return TestServer.json("[{\"id\":1,\"name\":\"one\"}]");
            }
        });
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void getDecodesTheJsonAnswer() {
        List<Item> items = RemoteProxy.create(ItemRemote.class).items();
        assertEquals(1, items.size());
        assertEquals("one", items.get(0).name);
    }

    @Test
    void serverDownIsTriedTheConfiguredTimes() {
        // Every attempt is refused, so the proxy gives up with the exact limit message carrying
        // the count 2.
        RuntimeException e = assertThrows(RuntimeException.class, () -> RemoteProxy.create(DownRemote.class).items());
        assertEquals("达到最大重试次数：2", e.getMessage());
    }

    @Test
    void strategyRepeatsOn503AndStatusAndHeadersReachTheResponse() {
        List<Item> items = RemoteProxy.create(ItemRemote.class).flaky();
        assertEquals("after", items.get(0).name);
        assertEquals(2, FLAKY.get());
        // OK rather than 503, because seen was overwritten by the successful second attempt.
        assertEquals(HttpResponseStatus.OK, seen.getStatus());
        // TestServer adds X-Test: yes to every answer, so this shows response headers reach the
        // context.
        assertEquals("yes", ((HttpHeaders) seen.getHeaders()).get("X-Test"));
    }

    @Test
    void resWithHeaderGetsEveryHeader() {
        ItemsWithHeaders wrapped = RemoteProxy.create(ItemRemote.class).wrapped();
        assertEquals("w", wrapped.items.get(0).name);
        assertEquals("yes", wrapped.headers.get("x-test"));
        // startsWith still passes if parameters such as a charset follow the media type.
        assertTrue(wrapped.headers.get("content-type").startsWith("application/json"));
    }

    @Test
    void answerThatIsNotJsonFailsTheCall() {
        // The body "plain words" cannot be decoded as JSON into Item, so the call throws.
        assertThrows(RuntimeException.class, () -> RemoteProxy.create(ItemRemote.class).notJson());
    }

    @Test
    void eachCallGetsTheAnswerToItsOwnRequest() {
        ItemRemote remote = RemoteProxy.create(ItemRemote.class);
        // 300 sequential calls on one proxy must each return its own number; a reply handed to the
        // wrong call would break the n1..n300 sequence.
        for (int i = 1; i <= 300; i++)
            assertEquals("n" + i, remote.next());
        // The slow call times out; its late answer must not be delivered to the next call on the
        // same proxy.
        RuntimeException timedOut = assertThrows(RuntimeException.class, remote::slow);
        assertTrue(timedOut.getCause() instanceof TimeoutException);
        sleep(100);
        // Must be n301, not the stale "late" answer from the timed-out request.
        assertEquals("n301", remote.next());
    }

    /**
     * Restores the interrupt flag instead of throwing, so the server's handler lambda can call it
     * without a checked exception.
     */
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    void pathValuesAndQueriesMakeTheRequestLine() throws Exception {
        HttpRequestInfo info = new HttpRequestInfo();
        info.setHost("example.org");
        // ${id} is replaced by the value added under "id", and the query value's space becomes
        // %20, giving /users/7?q=a%20b.
        info.setUri("/users/${id}");
        info.addPathValue("id", "7");
        info.addQuery("q", "a b");
        assertEquals("/users/7?q=a%20b", info.httpRequest().uri());
        // A second build yields the same URI, so building does not append the query or substitute
        // path values twice.
        assertEquals("/users/7?q=a%20b", info.httpRequest().uri());
        // After clean the old path values and queries are gone, as the plain /second URI shows.
        info.clean();
        info.setHost("example.org");
        info.setUri("/second");
        assertEquals("/second", info.httpRequest().uri());
    }
}
