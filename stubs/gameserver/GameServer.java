package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game's server, on this machine only: GET /gamec answers the log switch it was
 * started with; POST /orderpay creates, verifies and cancels orders (action=create, verify,
 * verify_list, cancel); POST /game takes SensorsData's record arrays, gzip or not. Orders and
 * events are kept where a test can read them, and each event is printed.
 */
public final class GameServer {

    public static final List<JSONObject> events = new CopyOnWriteArrayList<>();
    /** Order id to its query parameters, with "status": created, verified or cancelled. */
    public static final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    public static volatile String log = "open";

    private static final AtomicInteger nextOrder = new AtomicInteger(1000);
    private static HttpServer server;

    private GameServer() {
    }

    /** Starts listening on 127.0.0.1:port, once; later calls only change the log switch. */
    public static synchronized void start(int port, String logSwitch) throws IOException {
        log = logSwitch;
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/gamec", exchange -> answer(exchange, 200,
                new JSONObject(Map.of("code", 0, "data", new JSONObject(Map.of("log", log))))));
        server.createContext("/orderpay", GameServer::orderPay);
        server.createContext("/game", GameServer::game);
        server.start();
        System.out.println("[server] game server on " + server.getAddress());
    }

    private static void answer(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void game(HttpExchange exchange) throws IOException {
        try {
            JSONArray records = new JSONArray(body(exchange));
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                events.add(record);
                System.out.println("[server] /game " + record.optString("event") + " " + record.optJSONObject("properties"));
            }
            answer(exchange, 200, new JSONObject(Map.of("code", 0)));
        } catch (Exception e) {
            answer(exchange, 400, new JSONObject(Map.of("code", 400, "message", String.valueOf(e.getMessage()))));
        }
    }

    private static void orderPay(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        String action = params.getOrDefault("action", "");
        Map<String, String> order = orders.get(params.getOrDefault("order_id", ""));
        System.out.println("[server] /orderpay " + action + " " + params.getOrDefault("product_id", params.getOrDefault("order_id", "")));
        switch (action) {
            case "create":
                String orderId = "order-" + nextOrder.getAndIncrement();
                params.put("status", "created");
                orders.put(orderId, params);
                answer(exchange, 200, new JSONObject(Map.of("code", 200, "data", new JSONObject(Map.of("order_id", orderId)))));
                return;
            case "verify":
                if (order == null) {
                    answer(exchange, 200, new JSONObject(Map.of("code", 40004, "message", "unknown order")));
                    return;
                }
                order.put("status", "verified");
                answer(exchange, 200, new JSONObject(Map.of("code", 200,
                        "data", new JSONObject(Map.of("product_id", order.get("product_id"))))));
                return;
            case "verify_list":
                try {
                    JSONArray posted = new JSONArray(body(exchange));
                    JSONArray known = new JSONArray();
                    for (int i = 0; i < posted.length(); i++) {
                        JSONObject entry = posted.getJSONObject(i);
                        if (orders.containsKey(entry.optString("order_id"))) known.put(entry);
                    }
                    answer(exchange, 200, new JSONObject(Map.of("code", 200, "data", known)));
                } catch (Exception e) {
                    answer(exchange, 400, new JSONObject(Map.of("code", 400, "message", String.valueOf(e.getMessage()))));
                }
                return;
            case "cancel":
                if (order != null) order.put("status", "cancelled");
                answer(exchange, 200, new JSONObject(Map.of("code", order != null ? 200 : 40004)));
                return;
            default:
                answer(exchange, 400, new JSONObject(Map.of("code", 400, "message", "unknown action")));
        }
    }
}
