/*
 * Binds a TN deposit notice; the amounts are numeric types, so they are parsed on binding, a
 * missing one stays null, and unknown keys are skipped.
 */
package com.evredor.ball.bean.dto.api.ind.tn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Deposit notice.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class TnPayCallback {
    /**
     * "SUCCESS" for a valid notice.
     */
    private String code;
    private String message;
    private String merchantCode;
    private String merchantOrderNo;
    private String platformOrderNo;
    /**
     * In paise; a whole number, so it enters the signed string without decimals.
     */
    private Long orderAmount;
    /**
     * Amount paid in paise; a whole number, so it enters the signed string without decimals.
     */
    private Long actualAmount;
    /**
     * Fee; only its whole part enters the signed string.
     */
    private Double actualFee;
    /**
     * "COMPLETED" when paid.
     */
    private String orderStatus;
    /**
     * The sign type text exactly as the gateway sent it; binding does not check it.
     */
    private String signType;
    /**
     * Null when the notice has no sign key; binding does not check it.
     */
    private String sign;
    /**
     * Caller IP, set where the notice is received; the service checks it against the white list.
     */
    private String ext;
}
