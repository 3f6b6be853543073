/*
 * Holds only the body, whereas the SDK's response also carries the headers and HTTP status code.
 */
package com.aliyun.cloudauth_intl20220809.models;

/**
 * Stands in for the SDK's CheckResultResponse model (com.aliyun:cloudauth_intl20220809): the
 * parsed body of the KYC service's answer to CheckResult.
 */
public class CheckResultResponse {
    private final CheckResultResponseBody body;

    public CheckResultResponse(CheckResultResponseBody body) {
        this.body = body;
    }

    public CheckResultResponseBody getBody() {
        return body;
    }
}
