/*
 * Keeps only Result, whereas the SDK's body also carries RequestId, Code and Message.
 */
package com.aliyun.cloudauth_intl20220809.models;

/**
 * Stands in for the SDK's CheckResultResponseBody model (com.aliyun:cloudauth_intl20220809): the
 * Result the KYC service reports for one transaction (null when the answer has no Result).
 */
public class CheckResultResponseBody {
    private final CheckResultResponseBodyResult result;

    public CheckResultResponseBody(CheckResultResponseBodyResult result) {
        this.result = result;
    }

    public CheckResultResponseBodyResult getResult() {
        return result;
    }

    /**
     * passed is "Y" or "N"; extFaceInfo and extIdInfo are JSON text (faceImg, and idImage with
     * ocrIdInfo, as Base64 images when images were asked for).
     */
    public static class CheckResultResponseBodyResult {
        private final String passed;
        private final String extFaceInfo;
        private final String extIdInfo;

        public CheckResultResponseBodyResult(String passed, String extFaceInfo, String extIdInfo) {
            this.passed = passed;
            this.extFaceInfo = extFaceInfo;
            this.extIdInfo = extIdInfo;
        }

        public String getPassed() {
            return passed;
        }

        public String getExtFaceInfo() {
            return extFaceInfo;
        }

        public String getExtIdInfo() {
            return extIdInfo;
        }
    }
}
