/*
 * Plain fields with chained setters; unlike the SDK model it does not extend TeaModel, so there is
 * no build(map) factory.
 */
package com.aliyun.cloudauth_intl20220809.models;

/**
 * Stands in for the SDK's CheckResultRequest model (com.aliyun:cloudauth_intl20220809): the
 * parameters of the CheckResult action that the stand-in Client sends as JSON.
 */
public class CheckResultRequest {
    private String merchantBizId;
    private String transactionId;
    private String isReturnImage;

    public String getMerchantBizId() {
        return merchantBizId;
    }

    public CheckResultRequest setMerchantBizId(String merchantBizId) {
        this.merchantBizId = merchantBizId;
        return this;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public CheckResultRequest setTransactionId(String transactionId) {
        this.transactionId = transactionId;
        return this;
    }

    public String getIsReturnImage() {
        return isReturnImage;
    }

    public CheckResultRequest setIsReturnImage(String isReturnImage) {
        this.isReturnImage = isReturnImage;
        return this;
    }
}
