/*
 * Binds an SPD deposit notice; orderAmount and amount both stay text, so each keeps the form it
 * was sent in, and unknown keys are skipped.
 */
package com.evredor.ball.bean.dto.api.ind.spd;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Deposit notice. Field names are the signed keys.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SpdPayCallBack {
    private String orderId;
    private String merchantId;
    private String merchantOrderId;
    private String orderAmount;
    /**
     * Amount paid; the deposit is credited with it.
     */
    private String amount;
    private String commission;
    private String param;
    /**
     * "1" is paid.
     */
    private String status;
    /**
     * Null when the notice has no sign key; binding does not check it.
     */
    private String sign;
    /**
     * Caller IP, set where the notice is received; the service checks it against the white list.
     */
    private String ext;
}
