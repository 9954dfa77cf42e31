/*
 * Runs the JDK's built-in HTTP server on the loopback address at a free port, started at
 * construction, for tests that need real HTTP responses. serve and serveSlowly register a handler
 * per path through handle and return this so calls can be chained, url turns a path into the
 * address with the chosen port, and close stops the server.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** An HTTP server on 127.0.0.1 for the tests, serving fixed bodies by path. */
final class LocalServer implements AutoCloseable {
    final HttpServer server;

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; backlog 0 leaves the
        // queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    LocalServer serve(final String path, final int code, final String type, final byte[] body) {
        return handle(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // Declaring body.length fixes the response's Content-Length, so a client can report
            // total bytes, e.g. 19 for the downloader's audio body.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** Serves body, all but its first four bytes only once release counts down. */
    LocalServer serveSlowly(final String path, final byte[] body, final CountDownLatch release) {
        return handle(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first four bytes are flushed so the client really receives them and counts
                // as mid-download. The body must be at least four bytes long.
                out.write(body, 0, 4);
                out.flush();
                // Waits at most ten seconds; if release never counts down, the rest is sent
                // anyway.
                release.await(10, TimeUnit.SECONDS);
                out.write(body, 4, body.length - 4);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and closes the stream with the body unfinished.
                Thread.currentThread().interrupt();
            }
        });
    }

    LocalServer handle(final String path, final HttpHandler handler) {
        // The server refuses a second context with the same path, so each path can be served only
        // once per instance.
        server.createContext(path, handler);
        return this;
    }

    String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}
