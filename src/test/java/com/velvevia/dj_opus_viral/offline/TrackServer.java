/*
 * Sends one fixed 100,000-byte body to every request, pausing after the first 1,000 bytes while a
 * gate latch is set, so a download can be caught midway. Tests set contentType and gate between
 * requests, and both are volatile because the server thread reads them.
 */
package com.velvevia.dj_opus_viral.offline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on localhost for the tests: every path gets the same body, with the set
 * content type. With a gate set, it sends the first part of the body and waits for the gate.
 */
final class TrackServer implements AutoCloseable {
    final byte[] body = new byte[100000];
    volatile String contentType = "audio/wav";
    volatile CountDownLatch gate;
    private final HttpServer server;

    TrackServer(int port) throws IOException {
        for (int i = 0; i < body.length; i++) {
            // Byte n holds n mod 256 cast to byte, so index 300 holds 44.
            body[i] = (byte) i;
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 1000);
                out.flush();
                if (gate != null) {
                    // After 10 seconds the rest is sent even if the gate never opens.
                    gate.await(10, TimeUnit.SECONDS);
                }
                out.write(body, 1000, body.length - 1000);
            } catch (InterruptedException | IOException ignored) {
            }
        });
        server.start();
    }

    String url(String name) {
        return "http://localhost:" + server.getAddress().getPort() + "/tracks/" + name;
    }

    @Override
    public void close() {
        // stop(0) does not wait for exchanges in progress.
        server.stop(0);
    }
}
