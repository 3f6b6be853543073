/*
 * Both public calls copy the request's non-null fields into a JSON object and hand it to call() to
 * be signed and sent. The parsed answer is mapped back into the model classes, with text() turning
 * nested JSON into its text. Unlike the SDK, the CheckResult answer keeps only its Result and
 * drops the HTTP status and the service's Code.
 */
package com.aliyun.cloudauth_intl20220809;

import com.aliyun.cloudauth_intl20220809.models.CheckResultRequest;
import com.aliyun.cloudauth_intl20220809.models.CheckResultResponse;
import com.aliyun.cloudauth_intl20220809.models.CheckResultResponseBody;
import com.aliyun.cloudauth_intl20220809.models.InitializeRequest;
import com.aliyun.cloudauth_intl20220809.models.InitializeResponse;
import com.aliyun.cloudauth_intl20220809.models.InitializeResponseBody;
import com.aliyun.teaopenapi.models.Config;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the client of the Alibaba Cloud international ID verification SDK
 * (com.aliyun:cloudauth_intl20220809), which is not served. Each call is a real HTTP POST to
 * {protocol}://{endpoint}/?Action=...&Version=2022-08-09&RegionId=...&AccessKeyId=...&Timestamp=...
 * &SignatureNonce=...&Signature=..., with the API's parameters as a JSON object in the body
 * (MerchantBizId, TransactionId, ...). Signature is Base64 HMAC-SHA256, keyed with the access key
 * secret, of the query string without Signature, its pairs sorted by name and form-encoded
 * (java.net.URLEncoder); it is left out when no secret is set.
 * The protocol is Config.protocol, HTTPS when unset, as in the SDK. The system property
 * cloudauth.endpoint, when set, is a base URL (such as http://127.0.0.1:9000/kyc) that takes the
 * place of {protocol}://{endpoint}, so the program can be pointed at a stand-in KYC service without
 * touching the endpoint its code names. The service answers with the
 * API's JSON body, {"RequestId","Code","Message","Result":{...}}, which is handed back as it came;
 * an HTTP status of 400 or more throws, as the SDK does.
 */
public class Client {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String VERSION = "2022-08-09";
    /** System property holding a base URL that replaces {protocol}://{endpoint}. */
    private static final String ENDPOINT_PROPERTY = "cloudauth.endpoint";

    private final Config config;
    private final HttpClient http;

    public Client(Config config) throws Exception {
        if (config == null || config.getEndpoint() == null || config.getEndpoint().isBlank()) {
            throw new IllegalArgumentException("the KYC endpoint is not set in Config");
        }
        this.config = config;
        int connectTimeout = config.getConnectTimeout() == null ? 5000 : config.getConnectTimeout();
        this.http = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(connectTimeout)).build();
    }

    /**
     * Starts a verification; the body's Result carries the service's TransactionId and
     * TransactionUrl.
     */
    public InitializeResponse initialize(InitializeRequest request) throws Exception {
        ObjectNode params = MAPPER.createObjectNode();
        put(params, "ProductCode", request.getProductCode());
        put(params, "MerchantBizId", request.getMerchantBizId());
        put(params, "MerchantUserId", request.getMerchantUserId());
        put(params, "MetaInfo", request.getMetaInfo());
        put(params, "DocType", request.getDocType());
        put(params, "DocScanMode", request.getDocScanMode());
        put(params, "ReturnUrl", request.getReturnUrl());
        put(params, "ProductFlow", request.getProductFlow());
        put(params, "CallbackUrl", request.getCallbackUrl());
        put(params, "CallbackToken", request.getCallbackToken());
        Answer answer = call("Initialize", params);
        JsonNode result = answer.body.get("Result");
        InitializeResponseBody.InitializeResponseBodyResult bodyResult = result == null || result.isNull() ? null
                : new InitializeResponseBody.InitializeResponseBodyResult(text(result, "TransactionId"),
                text(result, "TransactionUrl"));
        InitializeResponseBody body = new InitializeResponseBody(text(answer.body, "Code"), bodyResult);
        return new InitializeResponse(answer.statusCode, body);
    }

    /**
     * Asks the service for the outcome of one transaction; the body's Result is what the service
     * reports for it (Passed "Y"/"N", and the face and document details as JSON text).
     */
    public CheckResultResponse checkResult(CheckResultRequest request) throws Exception {
        ObjectNode params = MAPPER.createObjectNode();
        put(params, "MerchantBizId", request.getMerchantBizId());
        put(params, "TransactionId", request.getTransactionId());
        put(params, "IsReturnImage", request.getIsReturnImage());
        Answer answer = call("CheckResult", params);
        JsonNode result = answer.body.get("Result");
        CheckResultResponseBody.CheckResultResponseBodyResult bodyResult = result == null || result.isNull() ? null
                : new CheckResultResponseBody.CheckResultResponseBodyResult(text(result, "Passed"),
                text(result, "ExtFaceInfo"), text(result, "ExtIdInfo"));
        CheckResultResponseBody body = new CheckResultResponseBody(bodyResult);
        return new CheckResultResponse(body);
    }

    private Answer call(String action, ObjectNode params) throws Exception {
        Map<String, String> query = new TreeMap<>();
        query.put("Action", action);
        query.put("Version", VERSION);
        if (config.getRegionId() != null) {
            query.put("RegionId", config.getRegionId());
        }
        query.put("AccessKeyId", config.getAccessKeyId() == null ? "" : config.getAccessKeyId());
        query.put("Timestamp", Instant.now().toString());
        query.put("SignatureNonce", UUID.randomUUID().toString());
        String secret = config.getAccessKeySecret();
        if (secret != null && !secret.isEmpty()) {
            query.put("Signature", sign(secret, queryString(query)));
        }
        String protocol = config.getProtocol() == null || config.getProtocol().isBlank()
                ? "https" : config.getProtocol().toLowerCase();
        String base = System.getProperty(ENDPOINT_PROPERTY);
        // The cloudauth.endpoint override exists only in this stub, not in the SDK. Trailing
        // slashes are stripped, so a base ending in /kyc/ still yields /kyc/?Action=... without a
        // doubled slash.
        base = base == null || base.isBlank() ? protocol + "://" + config.getEndpoint() : base.replaceAll("/+$", "");
        URI uri = URI.create(base + "/?" + queryString(query));
        int readTimeout = config.getReadTimeout() == null ? 10000 : config.getReadTimeout();
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofMillis(readTimeout))
                .header("Content-Type", "application/json;charset=utf-8")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(params), StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() >= 400) {
            throw new Exception(action + " failed: HTTP " + response.statusCode() + " " + response.body());
        }
        JsonNode body = MAPPER.readTree(response.body());
        if (body == null || !body.isObject()) {
            throw new Exception(action + " answered without a JSON object: " + response.body());
        }
        return new Answer(response.statusCode(), body);
    }

    private static void put(ObjectNode params, String name, String value) {
        if (value != null) {
            params.put(name, value);
        }
    }

    /**
     * A field as text; an object or array (such as ExtFaceInfo sent as JSON rather than a string)
     * comes back as its JSON text.
     */
    private static String text(JsonNode node, String name) {
        JsonNode value = node.get(name);
        if (value == null || value.isNull()) {
            return null;
        }
        return value.isValueNode() ? value.asText() : value.toString();
    }

    private static String queryString(Map<String, String> query) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : query.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private static String sign(String secret, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return java.util.Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static final class Answer {
        final int statusCode;
        final JsonNode body;

        Answer(int statusCode, JsonNode body) {
            this.statusCode = statusCode;
            this.body = body;
        }
    }
}
