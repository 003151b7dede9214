package com.belnera.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Stand-in for the app's backend: an HTTP server on 127.0.0.1 that routes SpotioEndpoint paths to handlers, with Basic auth of base64("company||email:password"). */
public class BackendStandIn {

    /** Computes a reply body (a JsonElement or any object Gson can write); null answers 204. */
    public interface Handler {
        Object handle(Exchange ex);
    }

    /** Thrown by a handler to answer with this status and body. */
    public static class HttpError extends RuntimeException {
        final int code;
        final Object body;

        public HttpError(int code, Object body) {
            super("HTTP " + code);
            this.code = code;
            this.body = body;
        }
    }

    /** One request: its path parameters, query, body and, on authenticated routes, the caller. */
    public static class Exchange {
        public final String method;
        public final String path;
        public final Headers headers;
        public final String body;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> query = new HashMap<>();
        /** The caller's company and user; null on open routes. */
        public JsonObject company;
        public JsonObject user;

        Exchange(String method, String path, Headers headers, String rawQuery, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.putIfAbsent(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                    }
                }
            }
        }

        public String param(String name) {
            return params.get(name);
        }

        public String query(String name) {
            return query.get(name);
        }

        /** The body parsed as JSON, JsonNull when empty. */
        public JsonElement json() {
            return body.isEmpty() ? JsonNull.INSTANCE : new JsonParser().parse(body);
        }
    }

    private static class Route {
        final String method;
        final String[] segments;
        final boolean open;
        final Handler handler;
        /** How many segments are {params}: of two routes that match a path, the one with fewer wins. */
        final long params;

        Route(String method, String pattern, boolean open, Handler handler) {
            this.method = method;
            this.segments = split(pattern);
            this.params = Arrays.stream(segments).filter(s -> s.startsWith("{")).count();
            this.open = open;
            this.handler = handler;
        }

        boolean matches(String[] path, Map<String, String> params) {
            if (path.length != segments.length) {
                return false;
            }
            for (int i = 0; i < path.length; i++) {
                if (segments[i].startsWith("{")) {
                    params.put(segments[i].substring(1, segments[i].length() - 1), path[i]);
                } else if (!segments[i].equalsIgnoreCase(path[i])) {
                    return false;
                }
            }
            return true;
        }
    }

    public final Gson gson = new Gson();
    private final AtomicInteger inFlight = new AtomicInteger();
    private final AtomicInteger served = new AtomicInteger();
    private final Store store;
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;
    private ServerSocket front;

    /** A backend seeded from seed.json beside this class. */
    public BackendStandIn() {
        this(BackendStandIn.class.getResourceAsStream("seed.json"));
    }

    public BackendStandIn(InputStream seed) {
        store = new Store(seed);
        AccountRoutes.register(this);
        HomeRoutes.register(this);
        PinRoutes.register(this);
        LeadRoutes.register(this);
        TerritoryRoutes.register(this);
        MapRoutes.register(this);
        UserRoutes.register(this);
        AppointmentRoutes.register(this);
    }

    public Store store() {
        return store;
    }

    /** Adds a route that needs Basic auth. The pattern is a path without leading "/", e.g. "api/pins/{id}". */
    public void route(String method, String pattern, Handler handler) {
        add(new Route(method, pattern, false, handler));
    }

    /** Adds a route that anyone may call (sign-in look-ups and registration). */
    public void openRoute(String method, String pattern, Handler handler) {
        add(new Route(method, pattern, true, handler));
    }

    /** Keeps the routes in the order dispatch tries them: a literal segment before a {param} ("clusters" before "{id}"). */
    private void add(Route route) {
        routes.add(route);
        routes.sort(Comparator.comparingLong(r -> r.params));
    }

    public BackendStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        front = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!front.isClosed()) {
                try {
                    Socket client = front.accept();
                    new Thread(() -> relay(client)).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    /** "http://127.0.0.1:&lt;port&gt;/", the base URL the app is pointed at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + front.getLocalPort() + "/";
    }

    public void stop() {
        server.stop(0);
        try {
            front.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * Hands one request of a connection to the HTTP server, which takes only what java.net.URI
     * parses: the characters it refuses in a request line ("a|b" as OkHttp sends it) go
     * percent-encoded. Both sides are told the connection closes after the answer.
     */
    private void relay(Socket client) {
        try (Socket c = client; Socket back = new Socket(server.getAddress().getAddress(), server.getAddress().getPort())) {
            String head = head(c.getInputStream());
            int eol = head.indexOf("\r\n");
            StringBuilder line = new StringBuilder();
            for (char ch : head.substring(0, eol).toCharArray()) {
                line.append("|{}^`\\\"<>".indexOf(ch) >= 0 ? String.format("%%%02X", (int) ch) : String.valueOf(ch));
            }
            back.getOutputStream().write((line + "\r\nConnection: close" + head.substring(eol)).getBytes(StandardCharsets.ISO_8859_1));
            Thread body = new Thread(() -> {
                try {
                    copy(c.getInputStream(), back.getOutputStream());
                } catch (IOException e) {
                    // the answer has been sent and both sockets closed
                }
            });
            body.setDaemon(true);
            body.start();
            String answer = head(back.getInputStream());
            eol = answer.indexOf("\r\n");
            c.getOutputStream().write((answer.substring(0, eol) + "\r\nConnection: close" + answer.substring(eol)).getBytes(StandardCharsets.ISO_8859_1));
            copy(back.getInputStream(), c.getOutputStream());
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    /** The head of a request or answer, up to its blank line, without any Connection header. */
    private static String head(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) {
            head.append((char) b);
        }
        return head.toString().replaceAll("(?im)^Connection:.*\r\n", "");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
    }

    /** Requests received and not yet answered, and all answered, so a driver can wait for the app's calls. */
    public int inFlight() {
        return inFlight.get();
    }

    public int served() {
        return served.get();
    }

    private void serve(HttpExchange http) throws IOException {
        inFlight.incrementAndGet();
        try {
            answer(http);
        } finally {
            served.incrementAndGet();
            inFlight.decrementAndGet();
        }
    }

    private void answer(HttpExchange http) throws IOException {
        int code;
        Object reply;
        try {
            String body = new String(readAll(http.getRequestBody()), StandardCharsets.UTF_8);
            Exchange ex = new Exchange(http.getRequestMethod(), http.getRequestURI().getPath(),
                    http.getRequestHeaders(), http.getRequestURI().getRawQuery(), body);
            synchronized (store) {
                reply = dispatch(ex);
            }
            code = reply == null ? 204 : 200;
        } catch (HttpError e) {
            code = e.code;
            reply = e.body;
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            reply = message(e.toString());
        }
        byte[] out = reply == null ? null : gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        http.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        http.sendResponseHeaders(code, out == null ? -1 : out.length);
        if (out != null) {
            try (OutputStream os = http.getResponseBody()) {
                os.write(out);
            }
        }
        http.close();
    }

    private Object dispatch(Exchange ex) {
        String[] path = split(ex.path);
        for (Route route : routes) {
            if (route.method.equals(ex.method) && route.matches(path, ex.params)) {
                if (!route.open) {
                    authenticate(ex);
                }
                return route.handler.handle(ex);
            }
            ex.params.clear();
        }
        throw new HttpError(404, message("No route for " + ex.method + " " + ex.path));
    }

    /** Sets the caller from "Authorization: Basic base64(company||email:password)", or answers 401. */
    private void authenticate(Exchange ex) {
        String header = ex.headers.getFirst("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            try {
                String token = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                int bars = token.indexOf("||");
                int colon = token.indexOf(':', bars + 2);
                if (bars >= 0 && colon > 0) {
                    ex.company = store.company(token.substring(0, bars));
                    ex.user = store.authenticate(ex.company, token.substring(bars + 2, colon), token.substring(colon + 1));
                }
            } catch (IllegalArgumentException e) {
                // not Base64: unauthorised below
            }
        }
        if (ex.user == null) {
            throw new HttpError(401, message("Authorization has been denied for this request."));
        }
    }

    public static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static String[] split(String path) {
        String p = path.replaceAll("^/+|/+$", "");
        return p.isEmpty() ? new String[0] : p.split("/");
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
