/*
 * Stand-in for the payment session server (not rebuilt): HTTP and websocket on 127.0.0.1, on free
 * ports. It stores the sessions that the payment SDK creates, answers them by id and token, marks
 * them cancelled, stores one receipt per session, marks that session done and then sends
 * "NOTIFY <sessionId>" to the websocket clients that sent "SUBSCRIBE <sessionId> <token>". Point a
 * config at it with getServiceUrl() and getWebsocketUrl(). A session also answers the fields that
 * the payment service's session API 4.0 sends (price, locale, payload, signature, crmTargetId).
 */
package paymentserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PaymentServer {

    /** One payment session: the creation request's fields, its status and its receipt. */
    public static class Session {
        public final int sessionId;
        public final String token = UUID.randomUUID().toString();
        public final JsonObject request;
        public volatile String status = "open";
        public volatile String receiptData;
        public volatile String receiptSignature;
        final List<WebSocket> subscribers = new ArrayList<>();

        Session(int sessionId, JsonObject request) {
            this.sessionId = sessionId;
            this.request = request;
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("sessionId", sessionId);
            json.addProperty("token", token);
            json.addProperty("status", status);
            for (String key : new String[]{"productId", "market", "world", "player", "amount", "currency",
                    "price", "locale", "payload", "signature", "crmTargetId"}) {
                if (request.has(key))
                    json.add(key, request.get(key));
            }
            return json;
        }
    }

    public final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private int nextSessionId = 1;
    private final HttpServer http;
    private final WebSocketServer websocket;

    public PaymentServer() throws IOException, InterruptedException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        CountDownLatch started = new CountDownLatch(1);
        websocket = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                subscribe(conn, message.split(" "));
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                System.out.println("payment server websocket: " + ex);
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        websocket.setReuseAddr(true);
        websocket.start();
        started.await(10, TimeUnit.SECONDS);
    }

    public String getServiceUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String getWebsocketUrl() {
        return "ws://127.0.0.1:" + websocket.getPort();
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        websocket.stop(1000);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().split("/");
            String token = exchange.getRequestHeaders().getFirst("TOKEN");
            if (path.length == 3 && path[1].equals("api") && path[2].equals("sessions") && method.equals("POST")) {
                Session session;
                synchronized (this) {
                    session = new Session(nextSessionId++, readJson(exchange));
                }
                sessions.put(session.sessionId, session);
                respond(exchange, 200, session.toJson().toString());
            } else if (path.length == 4 && path[1].equals("api") && path[2].equals("sessions")) {
                Session session = sessions.get(parseId(path[3]));
                if (session == null || !session.token.equals(token)) {
                    respond(exchange, 404, null);
                } else if (method.equals("GET")) {
                    respond(exchange, 200, session.toJson().toString());
                } else if (method.equals("PUT") && "cancel".equals(jsonString(readJson(exchange), "status"))) {
                    session.status = "cancel";
                    respond(exchange, 204, null);
                } else {
                    respond(exchange, 400, null);
                }
            } else if (path.length == 4 && path[1].equals("provider") && path[2].equals("notifications") && method.equals("POST")) {
                Session session = null;
                for (Session s : sessions.values())
                    if (s.token.equals(token))
                        session = s;
                JsonObject receipt = readJson(exchange);
                if (session == null) {
                    respond(exchange, 404, null);
                } else if (session.receiptData != null) {
                    respond(exchange, 500, null);
                } else {
                    session.receiptSignature = jsonString(receipt, "signature");
                    session.receiptData = jsonString(receipt, "data");
                    session.status = "done";
                    respond(exchange, 202, null);
                    notifySubscribers(session);
                }
            } else {
                respond(exchange, 404, null);
            }
        } catch (RuntimeException e) {
            System.out.println("payment server: " + e);
            respond(exchange, 400, null);
        }
    }

    private void subscribe(WebSocket conn, String[] words) {
        if (words.length != 3 || !words[0].equals("SUBSCRIBE"))
            return;
        Session session = sessions.get(parseId(words[1]));
        if (session == null || !session.token.equals(words[2]))
            return;
        synchronized (session.subscribers) {
            session.subscribers.add(conn);
        }
        // a receipt stored before the client subscribed is delivered at once
        if (session.receiptData != null)
            notifySubscribers(session);
    }

    private void notifySubscribers(Session session) {
        synchronized (session.subscribers) {
            for (WebSocket conn : session.subscribers)
                if (conn.isOpen())
                    conn.send("NOTIFY " + session.sessionId);
        }
    }

    private static int parseId(String id) {
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String jsonString(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private static JsonObject readJson(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
