/*
 * Keeps Code and Result but, unlike the SDK's body, neither RequestId nor Message.
 */
package com.aliyun.cloudauth_intl20220809.models;

/**
 * Stands in for the SDK's InitializeResponseBody model (com.aliyun:cloudauth_intl20220809): the
 * service's Code and the Result holding the transaction it started (null when the answer has no
 * Result).
 */
public class InitializeResponseBody {
    private final String code;
    private final InitializeResponseBodyResult result;

    public InitializeResponseBody(String code, InitializeResponseBodyResult result) {
        this.code = code;
        this.result = result;
    }

    public String getCode() {
        return code;
    }

    public InitializeResponseBodyResult getResult() {
        return result;
    }

    public static class InitializeResponseBodyResult {
        private final String transactionId;
        private final String transactionUrl;

        public InitializeResponseBodyResult(String transactionId, String transactionUrl) {
            this.transactionId = transactionId;
            this.transactionUrl = transactionUrl;
        }

        public String getTransactionId() {
            return transactionId;
        }

        public String getTransactionUrl() {
            return transactionUrl;
        }
    }
}
