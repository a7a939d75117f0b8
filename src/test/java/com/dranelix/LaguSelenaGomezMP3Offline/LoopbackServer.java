/*
 * Serves fixed HTTP answers on a free loopback port. A test registers a response per path with
 * serve() or serveSlowly(), gives url() to the code under test and closes the server when done.
 * Requests are handled on the server's threads, which read the map the test thread writes.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP server on the loopback address for the tests: each path answers with the status, content
 * type and body it was given, in 1 KiB pieces with an optional pause between them, so a download
 * can be caught mid-way. Unknown paths answer 404.
 */
final class LoopbackServer implements Closeable {
    /**
     * Fixed answer for one path; a pauseMillis of 0 sends the body without pauses.
     */
    private static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final long pauseMillis;

        Response(int status, String contentType, byte[] body, long pauseMillis) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.pauseMillis = pauseMillis;
        }
    }

    private final HttpServer server;
    /**
     * Keyed by the request path without its query; a concurrent map because the test thread writes
     * it and the server threads read it.
     */
    private final Map<String, Response> responses = new ConcurrentHashMap<>();

    LoopbackServer() throws IOException {
        // Port 0 lets the system choose a free port, which url() reads back; a backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    void serve(String path, int status, String contentType, byte[] body) {
        serveSlowly(path, status, contentType, body, 0);
    }

    void serveSlowly(String path, int status, String contentType, byte[] body, long pauseMillis) {
        // A later call for the same path replaces the earlier answer.
        responses.put(path, new Response(status, contentType, body, pauseMillis));
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response = responses.get(exchange.getRequestURI().getPath());
        if (response == null) {
            response = new Response(404, "text/plain", "not found".getBytes("UTF-8"), 0);
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        // The declared length is the whole body; for an empty body HttpServer reads 0 as chunked
        // and the loop sends nothing.
        exchange.sendResponseHeaders(response.status, response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Example: a 2500-byte body goes out as 1024, 1024 and 452 bytes, each flushed so the
            // client sees it before the pause.
            for (int offset = 0; offset < response.body.length; offset += 1024) {
                out.write(response.body, offset, Math.min(1024, response.body.length - offset));
                out.flush();
                if (response.pauseMillis > 0) {
                    // The pause follows every piece, the last one included.
                    Thread.sleep(response.pauseMillis);
                }
            }
        } catch (InterruptedException | IOException e) {
            // The client went away; nothing more to send.
        } finally {
            // Closing ends the exchange even when sending stopped part-way.
            exchange.close();
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for exchanges still running.
        server.stop(0);
    }
}
