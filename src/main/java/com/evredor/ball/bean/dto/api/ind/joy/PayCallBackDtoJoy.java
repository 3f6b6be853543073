/*
 * Binds a Joy notice from its JSON body and skips unknown keys; sign and extInfo are set after
 * binding, so both stay null until then unless the body carries those keys.
 */
package com.evredor.ball.bean.dto.api.ind.joy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Deposit and payout notice (JSON). Field names are the signed keys; amounts stay text so the
 * signed string is the one the gateway sent.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoJoy {
    private String platformOrderNo;
    private String orderNo;
    private String status;
    private String amount;
    private String fee;
    private String linkUrl;
    private String utrNo;
    private String errorMsg;
    /**
     * Base64 RSA signature, copied from the X-SIGN header by the controller.
     */
    private String sign;
    /**
     * Caller IP, set where the notice is received; the service checks it against the white list.
     */
    private String extInfo;
}
