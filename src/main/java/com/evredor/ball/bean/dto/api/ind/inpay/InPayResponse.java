/*
 * Binds the gateway's JSON reply; code is an Integer, so a reply without it leaves null rather
 * than 0, and other keys are skipped.
 */
package com.evredor.ball.bean.dto.api.ind.inpay;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Answer to a deposit request of the INPAY and RRT gateways.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class InPayResponse {
    /**
     * 200 with msg "ok" is success.
     */
    private Integer code;
    private String msg;
    /**
     * The payment page address.
     */
    private String result;
}
