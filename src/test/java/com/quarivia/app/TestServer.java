/*
 * Two helpers over the JDK HttpServer. start binds the given port (0 picks a free one), registers
 * one handler for a path prefix and serves on the default executor. reply sets Content-Type, sends
 * the status with the exact body length, writes the body and closes the exchange.
 */
package com.quarivia.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

// HTTP server for the tests, from the JDK, on every local address.
final class TestServer {
    static HttpServer start(int port, String path, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext(path, handler);
        server.start();
        return server;
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // For an empty body, a length of 0 makes the JDK send a chunked response rather than one
        // with no body.
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
