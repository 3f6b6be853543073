/*
 * Binds an OT notice into text fields and skips unknown keys; orderId and merchantOrderId are two
 * separate keys, each kept as sent.
 */
package com.evredor.ball.bean.dto.api.ken.ot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BehalfCallBackDtoOT {
    private String orderId;
    private String merchantOrderId;
    private String amount;
    private String status;
    private String sign;
    /**
     * Caller IP, filled in by the controller.
     */
    private String extInfo;
}
