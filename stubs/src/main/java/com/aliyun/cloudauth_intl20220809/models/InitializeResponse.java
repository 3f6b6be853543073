/*
 * Unlike the SDK's response it carries no headers, only the status code and body.
 */
package com.aliyun.cloudauth_intl20220809.models;

/**
 * Stands in for the SDK's InitializeResponse model (com.aliyun:cloudauth_intl20220809): the HTTP
 * status and the parsed body of the KYC service's answer to Initialize.
 */
public class InitializeResponse {
    private final Integer statusCode;
    private final InitializeResponseBody body;

    public InitializeResponse(Integer statusCode, InitializeResponseBody body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public InitializeResponseBody getBody() {
        return body;
    }
}
