/*
 * Holds the FAST payout notice as text fields whose names match the wire keys one to one. Amounts
 * and times stay strings, so the values used for the signature check equal those the gateway sent.
 * Keys not declared here are ignored when reading JSON, and null fields do not stop the read.
 */
package com.evredor.ball.bean.dto.api.egy.fast;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Payout notice of the FAST channel. The signature covers every non-empty field except sign and ext,
 * so the fields here are exactly the keys the gateway sends.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoFast {
    private String merchantNo;
    private String orderNo;
    private String sysOrderNo;
    private String orderAmount;
    private String sucOrderAmount;
    private String orderTime;
    private String resultTime;
    private String status;
    private String message;
    private String sign;
    /**
     * Caller IP, filled in by the controller.
     */
    private String ext;
}
