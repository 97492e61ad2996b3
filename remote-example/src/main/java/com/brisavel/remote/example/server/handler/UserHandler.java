/*
 * Answers GET-style requests with a fixed user list as JSON, looked up by the exact request path.
 * The map is filled once at class load and only read afterwards. Any other path gets 404 with an
 * empty body.
 */
package com.brisavel.remote.example.server.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <p>
 * 示例服务: /user1 与 /user2 各自返回一组用户
 * </p>
 */
public class UserHandler implements HttpHandler {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final Map<String, List<User>> USERS = new HashMap<>();

    static {
        USERS.put("/user1", Arrays.asList(new User(1L, "Alice"), new User(2L, "Bob")));
        USERS.put("/user2", Arrays.asList(new User(3L, "Carol"), new User(4L, "Dave")));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Contexts match by prefix, so "/user1/x" reaches this handler but finds no list and gets
        // 404.
        List<User> users = USERS.get(exchange.getRequestURI().getPath());
        if (users == null) {
            // A length of -1 declares that no body follows.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Serialized first so the exact byte length can go into the headers.
        byte[] body = OBJECT_MAPPER.writeValueAsBytes(users);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        // Closing the body stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Jackson serializes User through its Lombok getters.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class User {
        private Long id;
        private String name;
    }
}
