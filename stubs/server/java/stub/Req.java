// Part of the stand-in for the sports centres' web service API (see StubServer): one request to
// the stub server, with helpers to read its query, form body or JSON body and to send the reply.
package stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Req {
    public final HttpExchange exchange;
    final Map<String, String> pathParams = new HashMap<>();
    private Map<String, String> query;
    private Map<String, String> form;
    private String body;
    private boolean sent;

    Req(HttpExchange exchange) {
        this.exchange = exchange;
    }

    // ---- reading ----

    /** The decoded path, e.g. /WebServiceApp/login/GetPersonaXEmailPassword. */
    public String path() {
        return exchange.getRequestURI().getPath();
    }

    /** A {name} segment of the route that matched. */
    public String pathParam(String name) {
        return pathParams.get(name);
    }

    /** The query parameter (URL-decoded, UTF-8), or null when absent. */
    public String query(String name) {
        if (query == null)
            query = parsePairs(exchange.getRequestURI().getRawQuery());
        return query.get(name);
    }

    /** The form-body field (application/x-www-form-urlencoded, UTF-8), or null when absent. */
    public String form(String name) {
        if (form == null) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            form = parsePairs(type != null && type.contains("json") ? null : body());
        }
        return form.get(name);
    }

    /** The query parameter, else the form-body field of that name. */
    public String param(String name) {
        String v = query(name);
        return v != null ? v : form(name);
    }

    /** param(name) as an int; a missing value gives def, a value that is no number gives 400. */
    public int paramInt(String name, int def) {
        String v = param(name);
        if (v == null || v.trim().isEmpty())
            return def;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw fail(400, name + " is not a number: " + v);
        }
    }

    /** The body as UTF-8 text ("" when empty). */
    public String body() {
        if (body == null) {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                body = out.toString(StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return body;
    }

    /** The body as a JSON object; 400 when it is not one. */
    public JSONObject json() {
        try {
            return new JSONObject(body());
        } catch (Exception e) {
            throw fail(400, "The body is no JSON object");
        }
    }

    /**
     * Checks the query/form parameter "secretKey" (403 when wrong): the centre key of the
     * request's idInstalacion, or the general key when the request names no installation.
     */
    public void requireKey() {
        requireKey("secretKey");
    }

    /** As requireKey(), reading the key from another parameter (MiCuenta uses "sha"). */
    public void requireKey(String keyParam) {
        String id = param("idInstalacion");
        requireKey(keyParam, id == null || id.trim().isEmpty() ? null : paramInt("idInstalacion", 0));
    }

    /** Checks the key against an installation id taken from elsewhere (null: general key). */
    public void requireKey(String keyParam, Integer installationId) {
        if (!SecretKeys.matches(param(keyParam), installationId))
            throw fail(403, "Wrong " + keyParam);
    }

    // ---- replying (each request gets one reply) ----

    /**
     * Sends a 200 JSON reply: a JSONObject or JSONArray as is, a String as a JSON string
     * ("OK" -> "\"OK\""), numbers and booleans as they are, null as null.
     */
    public void sendJson(Object value) {
        String text;
        if (value == null)
            text = "null";
        else if (value instanceof JSONObject || value instanceof JSONArray || value instanceof Number || value instanceof Boolean)
            text = value.toString();
        else
            text = JSONObject.quote(value.toString());
        sendText(200, "application/json; charset=utf-8", text);
    }

    public void sendText(int status, String contentType, String text) {
        sendBytes(status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    /** A plain-text reply with this status (errors: 400, 403, 404 ...). */
    public void sendStatus(int status, String message) {
        sendText(status, "text/plain; charset=utf-8", message == null ? "" : message);
    }

    public void sendBytes(int status, String contentType, byte[] bytes) {
        if (sent)
            throw new IllegalStateException("Reply already sent");
        sent = true;
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    boolean sent() {
        return sent;
    }

    /** throw Req.fail(403, "why"): ends the handler with that status and a plain-text message. */
    public static Failure fail(int status, String message) {
        return new Failure(status, message);
    }

    public static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static Map<String, String> parsePairs(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty())
            return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            map.putIfAbsent(k, v);
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
