/*
 * Sends GET and POST requests with HttpURLConnection. open sets the method, timeouts and headers,
 * doPost adds the body, and readBody picks the normal or error stream by status and disconnects.
 * doGet wraps IO failures in UncheckedIOException, while doPost lets IOException reach the caller.
 */
package com.evredor.ball.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Plain HTTP calls that return the response body as text, also for error statuses (gateways
 * answer failures with a JSON body). Headers may be null.
 */
public class HttpUtil {
    /**
     * In milliseconds: ten seconds to connect and thirty to wait for data; running past either
     * throws SocketTimeoutException.
     */
    private static final int CONNECT_TIMEOUT = 10_000;
    private static final int READ_TIMEOUT = 30_000;

    /**
     * A connection or read failure is rethrown unchecked.
     */
    public static String doGet(String url, Map<String, String> headers) {
        try {
            HttpURLConnection conn = open(url, "GET", headers);
            return readBody(conn);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Posts body as JSON (UTF-8) unless the headers name another Content-Type.
     */
    public static String doPost(String url, Map<String, String> headers, String body) throws IOException {
        HttpURLConnection conn = open(url, "POST", headers);
        // The header check ignores case, so a caller's "content-type" is kept rather than
        // overwritten.
        if (headers == null || headers.keySet().stream().noneMatch("Content-Type"::equalsIgnoreCase)) {
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        }
        // This must precede getOutputStream, which throws unless output is enabled.
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            // A null body sends an empty POST.
            if (body != null) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return readBody(conn);
    }

    private static HttpURLConnection open(String url, String method, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        if (headers != null) {
            // Caller headers are applied after the defaults, so they can replace Accept-Charset.
            headers.forEach(conn::setRequestProperty);
        }
        return conn;
    }

    private static String readBody(HttpURLConnection conn) throws IOException {
        try {
            // getResponseCode sends the request if needed and throws on connection failure. From
            // 400 upward the body sits in the error stream, where getInputStream would throw.
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // The error stream is null when the server sent no body, so the caller gets empty
            // text.
            if (in == null) {
                return "";
            }
            try (InputStream is = in) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                is.transferTo(buf);
                // The body is decoded as UTF-8 whatever charset the response declares.
                return buf.toString(StandardCharsets.UTF_8);
            }
        } finally {
            // Disconnecting in finally releases the connection even when reading fails.
            conn.disconnect();
        }
    }
}
