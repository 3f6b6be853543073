/*
 * Holds an inbound DR notice as text. The orderAmount and amount fields stay apart, commission and
 * param come as sent, and utr is carried beside orderId. Status is a string, so under Jackson's
 * default coercion a JSON number 1 binds as the text "1".
 */
package com.evredor.ball.bean.dto.api.ind.dr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Deposit and payout notice (JSON). Field names are the signed keys; amounts stay text so the
 * signed string is the one the gateway sent.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoDR {
    private String orderId;
    private String orderAmount;
    /**
     * Amount actually paid; the deposit is credited with it.
     */
    private String amount;
    private String commission;
    private String param;
    /**
     * "1" is success.
     */
    private String status;
    private String message;
    private String utr;
    private String sign;
    /**
     * Caller IP, set where the notice is received; the service checks it against the white list.
     */
    private String extInfo;
}
