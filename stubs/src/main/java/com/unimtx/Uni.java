/*
 * Settings are static fields that UniClient.request reads on every send. init must run first for
 * the key and secret to be used, and setEndpoint takes precedence over the system property.
 */
package com.unimtx;

/**
 * Stands in for the unimtx SMS SDK (com.unimtx:uni-sdk), which is not served. Holds the access
 * key, the secret and the endpoint that messages are sent to. The endpoint is the one given to
 * setEndpoint; when none was given, the system property "unimtx.endpoint" is used. There is no
 * built-in public host.
 */
public class Uni {

    public static final String ENDPOINT_PROPERTY = "unimtx.endpoint";

    static String accessKeyId;
    static String accessKeySecret;
    static String endpoint;

    public static void init(String accessKeyId, String accessKeySecret) {
        Uni.accessKeyId = accessKeyId;
        Uni.accessKeySecret = accessKeySecret;
    }

    public static void setEndpoint(String endpoint) {
        Uni.endpoint = endpoint;
    }
}
