/*
 * Stand-in for the SDKs' remote servers (account, user centre, coupons, payment, ads): one small HTTP server
 * on this machine (JDK com.sun.net.httpserver). Each area registers the endpoints its code calls, answering
 * with the fields the code parses, computed from the request and the server's own state.
 * The setting -Dserver.base (see README) points the SDKs' remote URLs at it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalServer {
    /** One endpoint: gets the request's query and form fields, answers with a body. */
    public interface Endpoint {
        Reply handle(Map<String, String> params, HttpExchange exchange) throws IOException;
    }

    public static class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(String json) {
            return new Reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static LocalServer running;

    /** Every request as "METHOD /path?query", in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    private final HttpServer http;

    private LocalServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    }

    /** Starts the server on 127.0.0.1 at the port of -Dserver.base, once per process. */
    public static synchronized LocalServer start() throws IOException {
        if (running == null) {
            String base = System.getProperty("server.base", "http://127.0.0.1:8399");
            LocalServer server = new LocalServer(java.net.URI.create(base).getPort());
            OperateEndpoints.register(server);
            AdEndpoints.register(server);
            RechargeEndpoints.register(server);
            server.http.start();
            running = server;
        }
        return running;
    }

    public void route(String path, final Endpoint endpoint) {
        http.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                Map<String, String> params = new LinkedHashMap<String, String>();
                parse(query, params);
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                byte[] body = readAll(exchange.getRequestBody());
                exchange.setAttribute("body", body);
                if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
                    parse(new String(body, StandardCharsets.UTF_8), params);
                }
                Reply reply;
                try {
                    reply = endpoint.handle(params, exchange);
                } catch (RuntimeException e) {
                    reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
                exchange.getResponseHeaders().set("Content-Type", reply.contentType);
                exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply.body);
                out.close();
            }
        });
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parse(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
