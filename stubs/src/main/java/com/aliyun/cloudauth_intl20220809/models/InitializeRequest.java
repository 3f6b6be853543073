/*
 * Only these ten parameters are kept and sent. Unlike the SDK model it does not extend TeaModel,
 * so there is no build(map) factory.
 */
package com.aliyun.cloudauth_intl20220809.models;

/**
 * Stands in for the SDK's InitializeRequest model (com.aliyun:cloudauth_intl20220809): the
 * parameters of the Initialize action that the stand-in Client sends as JSON.
 */
public class InitializeRequest {
    private String productCode;
    private String merchantBizId;
    private String merchantUserId;
    private String metaInfo;
    private String docType;
    private String docScanMode;
    private String returnUrl;
    private String productFlow;
    private String callbackUrl;
    private String callbackToken;

    public String getProductCode() {
        return productCode;
    }

    public InitializeRequest setProductCode(String productCode) {
        this.productCode = productCode;
        return this;
    }

    public String getMerchantBizId() {
        return merchantBizId;
    }

    public InitializeRequest setMerchantBizId(String merchantBizId) {
        this.merchantBizId = merchantBizId;
        return this;
    }

    public String getMerchantUserId() {
        return merchantUserId;
    }

    public InitializeRequest setMerchantUserId(String merchantUserId) {
        this.merchantUserId = merchantUserId;
        return this;
    }

    public String getMetaInfo() {
        return metaInfo;
    }

    public InitializeRequest setMetaInfo(String metaInfo) {
        this.metaInfo = metaInfo;
        return this;
    }

    public String getDocType() {
        return docType;
    }

    public InitializeRequest setDocType(String docType) {
        this.docType = docType;
        return this;
    }

    public String getDocScanMode() {
        return docScanMode;
    }

    public InitializeRequest setDocScanMode(String docScanMode) {
        this.docScanMode = docScanMode;
        return this;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public InitializeRequest setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
        return this;
    }

    public String getProductFlow() {
        return productFlow;
    }

    public InitializeRequest setProductFlow(String productFlow) {
        this.productFlow = productFlow;
        return this;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public InitializeRequest setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
        return this;
    }

    public String getCallbackToken() {
        return callbackToken;
    }

    public InitializeRequest setCallbackToken(String callbackToken) {
        this.callbackToken = callbackToken;
        return this;
    }
}
