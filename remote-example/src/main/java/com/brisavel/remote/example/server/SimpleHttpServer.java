/*
 * Starts the JDK HTTP server on the first argument's port, or 8080, and routes /user1 and /user2
 * to one shared UserHandler.
 */
package com.brisavel.remote.example.server;

import com.brisavel.remote.example.server.handler.UserHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * <p>
 * 示例 HTTP 服务, 默认端口 8080, 第一个参数可指定端口
 * </p>
 */
public class SimpleHttpServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        // A backlog of 0 lets the system pick its default.
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        UserHandler handler = new UserHandler();
        server.createContext("/user1", handler);
        server.createContext("/user2", handler);
        server.start();
        System.out.println("SimpleHttpServer started on port " + port);
    }
}
