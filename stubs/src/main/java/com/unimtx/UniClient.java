/*
 * request resolves the endpoint, builds the query and signs it when a secret is set, then sends
 * it. Every failure surfaces as UniException, including an interrupt, which also re-sets the
 * thread's interrupt flag. Only the answer's code is kept, whatever the HTTP status.
 */
package com.unimtx;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the unimtx SMS SDK's HTTP client. POSTs the action's data as JSON to
 * {endpoint}/?action=...&accessKeyId=..., signed with HMAC-SHA256 of the sorted query string when
 * a secret is set, and hands back the host's "code".
 */
public class UniClient {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();

    public static UniResponse request(String action, Map<String, Object> data) throws UniException {
        String endpoint = Uni.endpoint;
        if (endpoint == null || endpoint.isBlank()) {
            endpoint = System.getProperty(Uni.ENDPOINT_PROPERTY);
        }
        if (endpoint == null || endpoint.isBlank()) {
            throw new UniException("no SMS endpoint: call Uni.setEndpoint or set -D" + Uni.ENDPOINT_PROPERTY);
        }
        Map<String, String> query = new TreeMap<>();
        query.put("action", action);
        query.put("accessKeyId", Uni.accessKeyId == null ? "" : Uni.accessKeyId);
        if (Uni.accessKeySecret != null && !Uni.accessKeySecret.isEmpty()) {
            query.put("algorithm", "hmac-sha256");
            query.put("timestamp", String.valueOf(System.currentTimeMillis()));
            byte[] nonce = new byte[8];
            RANDOM.nextBytes(nonce);
            StringBuilder hex = new StringBuilder();
            for (byte b : nonce) {
                hex.append(String.format("%02x", b));
            }
            query.put("nonce", hex.toString());
            query.put("signature", sign(Uni.accessKeySecret, queryString(query)));
        }
        String base = endpoint.endsWith("/") ? endpoint : endpoint + "/";
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(base + "?" + queryString(query)))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json;charset=utf-8")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(data), StandardCharsets.UTF_8))
                    .build();
            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            JsonNode body = MAPPER.readTree(response.body());
            JsonNode code = body == null ? null : body.get("code");
            if (code == null || code.isNull()) {
                throw new UniException("HTTP " + response.statusCode() + " without a code: " + response.body());
            }
            return new UniResponse(code.asText());
        } catch (UniException e) {
            throw e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new UniException(e.getMessage(), e);
        } catch (Exception e) {
            throw new UniException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        }
    }

    private static String queryString(Map<String, String> query) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : query.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private static String sign(String secret, String text) throws UniException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new UniException(e.getMessage(), e);
        }
    }
}
