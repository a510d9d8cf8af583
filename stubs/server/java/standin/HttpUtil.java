/*
 * STAND-IN (test code, not part of the app). Small HTTP helpers shared by the stand-in servers
 * (StoreServer replaces the e-book store API, TwitterServer replaces Twitter's OAuth and status
 * endpoints). Built on the JDK's com.sun.net.httpserver.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Request parsing and response writing for the stand-in servers.
 */
final class HttpUtil {

    private HttpUtil() {
    }

    /**
     * Reads the query parameters and, for a form POST, the body parameters. Body values win over
     * query values of the same name (the app sends the same values in both).
     */
    static Map<String, String> readParams(final HttpExchange exchange) throws IOException {
        final Map<String, String> params = new LinkedHashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        final String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(body, params);
        }
        return params;
    }

    /**
     * Parses an application/x-www-form-urlencoded string into the given map. A name without "="
     * gets an empty value.
     */
    static void parseForm(final String raw, final Map<String, String> params) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (final String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            final int eq = pair.indexOf('=');
            final String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            final String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.put(name, value);
        }
    }

    static String decode(final String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Sends the bytes with the given status, with a Content-Length.
     */
    static void send(final HttpExchange exchange, final int status, final String contentType,
            final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        final OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    /**
     * Sends a JSON text. Characters beyond ASCII are written as \\uXXXX escapes (they only occur
     * inside JSON strings), so the reply reads the same whatever charset the client decodes with.
     */
    static void sendJson(final HttpExchange exchange, final int status, final String json)
            throws IOException {
        final StringBuilder sb = new StringBuilder(json.length());
        for (int i = 0; i < json.length(); i++) {
            final char c = json.charAt(i);
            if (c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        send(exchange, status, "application/json; charset=UTF-8",
                sb.toString().getBytes(StandardCharsets.US_ASCII));
    }

    static void sendText(final HttpExchange exchange, final int status, final String text)
            throws IOException {
        send(exchange, status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes, as the app's Utils.encode(MD5, ...) computes it.
     */
    static String md5Hex(final String s) {
        try {
            final byte[] hash = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            final StringBuilder sb = new StringBuilder();
            for (final byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A pool of daemon threads, so a server left running never keeps the JVM alive.
     */
    static ExecutorService daemonPool(final String name) {
        return Executors.newCachedThreadPool(r -> {
            final Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }
}
