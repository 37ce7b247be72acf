/*
 * Serves HTTP on a loopback port chosen by the system and answers each exchange with what the
 * supplied Handler returns. Every exchange is read whole, wrapped in a Request, appended to
 * requests and only then passed to the handler. The reply's header pairs, status and body are
 * written back in that order. Tests build addresses with url, which reads the bound port, and stop
 * the server with close.
 */
package com.lge.gscs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * An HTTP server on 127.0.0.1, standing in for the servers the app talks to: it keeps each
 * request and answers with what the test's handler returns.
 */
public final class LocalServer implements AutoCloseable {

    /**
     * A snapshot of one incoming exchange, taken before the handler runs, so tests can inspect it
     * after the reply has gone out.
     */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(HttpExchange exchange, byte[] body) {
            this.method = exchange.getRequestMethod();
            // The URI text as sent, so a query string stays part of the path and an exact
            // comparison against a bare path would not match it.
            this.path = exchange.getRequestURI().toString();
            // Header lookups ignore case, and only the first value of a repeated header is kept.
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, values.get(0)));
            this.headers = Collections.unmodifiableMap(headers);
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public static final class Reply {
        final int status;
        final byte[] body;
        /**
         * A flat list of name and value pairs, read two at a time; an odd count sends the loop
         * past the end into the catch, which closes the exchange without a reply.
         */
        final String[] headers;

        private Reply(int status, byte[] body, String[] headers) {
            this.status = status;
            this.body = body;
            this.headers = headers;
        }

        /** A reply with its status, body and header name and value pairs. */
        public static Reply of(int status, byte[] body, String... headers) {
            return new Reply(status, body, headers);
        }

        public static Reply of(int status, String body, String... headers) {
            return of(status, body.getBytes(StandardCharsets.UTF_8), headers);
        }
    }

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LocalServer(Handler handler) throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system's default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives every exchange its own thread, so a handler that sleeps does not
        // hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                Request request = new Request(exchange, exchange.getRequestBody().readAllBytes());
                // Recording comes before the handler, so a request is listed even when the handler
                // throws.
                requests.add(request);
                Reply reply = handler.handle(request);
                for (int i = 0; i < reply.headers.length; i += 2) {
                    exchange.getResponseHeaders().add(reply.headers[i], reply.headers[i + 1]);
                }
                // For HttpServer, -1 means no body and 0 would mean a chunked body of unknown
                // length, so an empty reply is sent as -1.
                exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            } catch (Exception e) {
                exchange.close();
            }
        });
        server.start();
    }

    public String url(String path) {
        // For example, url("/push/feedbackUrl") gives the address of that path on whichever port
        // was bound.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}
