/*
 * Checks how request bodies are encoded. Some bodies go through the proxy, using the JSON,
 * URL-encoded and XML parameter annotations against a local TestServer. Others are built directly
 * with HttpRequestInfo.httpRequest: multipart form data, binary bodies, body types that send
 * nothing, and wrongly typed bodies that are rejected. The server gives the same JSON answer to
 * every request. received pairs each recorded exchange with its recorded body by taking from both
 * TestServer queues, and build sets up a POST carrying a body part and two cookies.
 */
package com.brisavel.remote.http;

import com.brisavel.remote.http.annotation.HttpMapping;
import com.brisavel.remote.http.annotation.body.JsonBody;
import com.brisavel.remote.http.annotation.body.UrlEncodedBody;
import com.brisavel.remote.http.annotation.body.XmlBody;
import com.brisavel.remote.http.request.HttpRequestBody;
import com.brisavel.remote.http.request.HttpRequestInfo;
import com.brisavel.remote.net.annotation.Server;
import com.brisavel.remote.proxy.RemoteProxy;
import com.sun.net.httpserver.HttpExchange;

import io.netty.handler.codec.http.FullHttpRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RequestBodyTest {
    static final int PORT = 28083;
    static TestServer server;

    /**
     * Its public fields are serialized in declaration order, id then name, which the JSON and XML
     * assertions rely on; the public no-arg constructor lets an answer be decoded into it.
     */
    public static class Bean {
        public int id;
        public String name;

        public Bean() {
        }

        Bean(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    @Server(host = "127.0.0.1", port = PORT)
    interface BodyRemote {
        @HttpMapping(method = "POST", uri = "/json")
        Bean json(@JsonBody Bean bean);

        @HttpMapping(method = "POST", uri = "/form")
        String form(@UrlEncodedBody Object form);

        @HttpMapping(method = "POST", uri = "/xml")
        String xml(@XmlBody Bean bean);
    }

    @BeforeAll
    static void start() throws Exception {
        // One fixed JSON answer for every path; json decodes it as id 9, "answer", while form and
        // xml get it back as a String.
        server = new TestServer(PORT, false, exchange -> TestServer.json("{\"id\":9,\"name\":\"answer\"}"));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    static String received(String contentType) throws InterruptedException {
        // Blocks until the server has recorded a request, so a call that never reaches the server
        // hangs the test here.
        HttpExchange exchange = server.requests.take();
        assertEquals("POST", exchange.getRequestMethod());
        // Prefix match because a charset parameter may follow the media type.
        assertTrue(exchange.getRequestHeaders().getFirst("Content-Type").startsWith(contentType));
        // The handler adds exactly one body per exchange, so the nth body taken belongs to the nth
        // exchange taken.
        return server.bodies.take();
    }

    @Test
    void jsonBodyIsSentAndTheAnswerDecoded() throws Exception {
        Bean answer = RemoteProxy.create(BodyRemote.class).json(new Bean(1, "a"));
        // Field order id then name gives exactly this text.
        assertEquals("{\"id\":1,\"name\":\"a\"}", received("application/json"));
        assertEquals("answer", answer.name);
    }

    @Test
    void urlEncodedBodyFromMapAndString() throws Exception {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("a", "1");
        form.put("b", "2 & 东京=3");
        RemoteProxy.create(BodyRemote.class).form(form);
        // Space becomes +, & becomes %26, = becomes %3D and the non-ASCII characters become their
        // UTF-8 bytes in percent form; LinkedHashMap keeps a before b.
        assertEquals("a=1&b=2+%26+%E4%B8%9C%E4%BA%AC%3D3", received("application/x-www-form-urlencoded"));
        // Building directly with the same body type gives the same encoding as going through the
        // proxy.
        assertEquals("a=1&b=2+%26+%E4%B8%9C%E4%BA%AC%3D3", content(build("x-www-form-urlencoded", form)));
        // A String form body is sent unchanged, with no re-encoding.
        RemoteProxy.create(BodyRemote.class).form("a=1&b=2");
        assertEquals("a=1&b=2", received("application/x-www-form-urlencoded"));
    }

    @Test
    void xmlBodyIsSent() throws Exception {
        RemoteProxy.create(BodyRemote.class).xml(new Bean(2, "x"));
        // The root element takes the class's simple name, with one child element per field.
        assertEquals("<Bean><id>2</id><name>x</name></Bean>", received("application/xml"));
    }

    /**
     * rawType chooses how the body is encoded. The body part is named "part" with content type
     * text/plain, and the two cookies exercise the Cookie header.
     */
    static FullHttpRequest build(String rawType, Object body) throws Exception {
        HttpRequestInfo info = new HttpRequestInfo();
        info.setMethod("POST");
        info.setHost("example.org");
        info.setUri("/upload");
        info.setRawBodyType(rawType);
        info.setReqBody(HttpRequestBody.builder().name("part").contentType("text/plain").body(body).build());
        info.addCookie("a", "1");
        info.addCookie("b", "2");
        return info.httpRequest();
    }

    static String content(FullHttpRequest request) {
        // Reads the built request's content as UTF-8 text.
        return request.content().toString(StandardCharsets.UTF_8);
    }

    @Test
    void formDataBodiesBecomeMultipart() throws Exception {
        File file = File.createTempFile("part", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "file text".getBytes(StandardCharsets.UTF_8));
        Map<String, Object> parts = new LinkedHashMap<>();
        parts.put("s", "string part");
        parts.put("b", "byte part".getBytes(StandardCharsets.UTF_8));
        parts.put("f", file);
        // Each map entry (String, byte[] or File) becomes its own part, named after its key.
        FullHttpRequest request = build("FORM-DATA", parts);
        // The boundary is generated, so only the prefix is checked.
        assertTrue(request.headers().get("Content-Type").startsWith("multipart/form-data; boundary="));
        String content = content(request);
        assertTrue(content.contains("name=\"s\"") && content.contains("string part"));
        assertTrue(content.contains("name=\"b\"") && content.contains("byte part"));
        assertTrue(content.contains("name=\"f\"") && content.contains("file text"));
        // Cookies are joined with "; " in the order they were added.
        assertEquals("a=1; b=2", request.headers().get("Cookie"));
    }

    @Test
    void binaryBodiesAreSentAsTheyAre() throws Exception {
        File file = File.createTempFile("binary", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), "from file".getBytes(StandardCharsets.UTF_8));
        // A String, a File and an InputStream each send their bytes unchanged.
        assertEquals("as string", content(build("BINARY", "as string")));
        assertEquals("from file", content(build("BINARY", file)));
        assertEquals("from stream", content(build("BINARY", new ByteArrayInputStream("from stream".getBytes(StandardCharsets.UTF_8)))));
    }

    @Test
    void noneAndUnknownBodyTypesSendNoBody() throws Exception {
        // NONE and an unrecognized type both leave the content empty, ignoring the given body.
        assertFalse(build("NONE", "ignored").content().isReadable());
        assertFalse(build("SOMETHING", "ignored").content().isReadable());
    }

    @Test
    void bodiesOfTheWrongTypeAreRejected() {
        // Each body type has its own message: BINARY accepts String, File or InputStream, and
        // URL-encoded accepts a Map or a String.
        assertEquals("request body type must be String, File or InputStream when content type is BINARY",
                assertThrows(IllegalArgumentException.class, () -> build("BINARY", 1)).getMessage());
        // Only the start of the RAW message is checked.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> build("RAW", 1)).getMessage().startsWith("Request body type must be String"));
        assertEquals("request body type must be Map<String,String> or String when content type is application/x-www-form-urlencoded",
                assertThrows(IllegalArgumentException.class, () -> build("x-www-form-urlencoded", 1)).getMessage());
    }
}
