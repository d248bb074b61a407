package za.co.garnero.onecart.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** One request: its method, path (below the server root), query, path parameters and JSON body, and the answer. */
final class Call {

    final String method;
    final String path;
    final Map<String, String> query = new HashMap<>();
    final Map<String, String> params = new HashMap<>();
    final Db db;
    private final HttpExchange exchange;
    private final JsonElement body;

    Call(HttpExchange exchange, Db db) throws IOException {
        this.exchange = exchange;
        this.db = db;
        this.method = exchange.getRequestMethod();
        String raw = exchange.getRequestURI().getRawPath();
        this.path = URLDecoder.decode(raw.startsWith("/") ? raw.substring(1) : raw, "UTF-8");
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String text = read(exchange.getRequestBody());
        this.body = text.trim().isEmpty() ? JsonNull.INSTANCE : new JsonParser().parse(text);
    }

    /** The body as an object; {} when there is none. */
    JsonObject body() {
        return body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
    }

    String str(String name) {
        return Json.str(body(), name);
    }

    int integer(String name) {
        return Json.integer(body(), name);
    }

    double number(String name) {
        return Json.number(body(), name);
    }

    String header(String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    /** The session named by the session header (BASE) or the Authorization header (serverless); null if unknown or expired. */
    Db.Session session() {
        String token = header("session");
        if (token.isEmpty()) token = header("Authorization");
        return db.session(token);
    }

    /** A BASE call's session, or null after answering status "201" (session expired). */
    Db.Session baseSession() throws IOException {
        Db.Session session = session();
        if (session == null) base("201", "Your session has expired. Please sign in again.", null);
        return session;
    }

    /** A serverless call's session, or null after answering HTTP 401. */
    Db.Session slsSession() throws IOException {
        Db.Session session = session();
        if (session == null) sls(401, "Your session has expired. Please sign in again.", null);
        return session;
    }

    /**
     * The session of a serverless call that answers in the BASE envelope: its callers tell an expired
     * session by HTTP 201, so that is answered (with status "201") and null returned.
     */
    Db.Session legacySession() throws IOException {
        Db.Session session = session();
        if (session == null) {
            json(201, Json.obj("status", "201", "message", "Your session has expired. Please sign in again.",
                    "total_records", 0, "details", null));
        }
        return session;
    }

    /** A BASE answer: HTTP 200 with the status in the body. */
    void base(String status, String message, Object details) throws IOException {
        json(200, Json.obj("status", status, "message", message, "total_records",
                details instanceof com.google.gson.JsonArray ? ((com.google.gson.JsonArray) details).size() : 0,
                "details", details));
    }

    void baseOk(Object details) throws IOException {
        base("200", "Success", details);
    }

    /** A serverless answer: the outcome is the HTTP code. */
    void sls(int code, String message, Object details) throws IOException {
        json(code, Json.obj("message", message, "details", details));
    }

    void json(int code, JsonElement json) throws IOException {
        send(exchange, code, "application/json; charset=UTF-8", json.toString().getBytes("UTF-8"));
    }

    void bytes(int code, String type, byte[] bytes) throws IOException {
        send(exchange, code, type, bytes);
    }

    /** An absolute URL on this server for a path below its root. */
    String url(String path) {
        String host = header("Host");
        return "http://" + (host.isEmpty() ? "127.0.0.1" : host) + "/" + path;
    }

    /** A placeholder image: one square of a colour taken from its name. */
    void image(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color colour = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, colour.getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toString("UTF-8");
    }
}
