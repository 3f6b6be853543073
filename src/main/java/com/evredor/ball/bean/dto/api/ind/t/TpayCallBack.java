/*
 * Binds a Tpay deposit notice into text fields and skips unknown keys; amount is kept as sent, not
 * parsed.
 */
package com.evredor.ball.bean.dto.api.ind.t;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Deposit notice. Field names are the signed keys.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class TpayCallBack {
    private String merchant;
    private String orderId;
    private String platOrderId;
    private String amount;
    private String msg;
    /**
     * "PAY_SUCCESS" when paid.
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
