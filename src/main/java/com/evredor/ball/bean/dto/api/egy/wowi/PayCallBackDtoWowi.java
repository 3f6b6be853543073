/*
 * Holds an inbound Wowi notice as text: id, referenceId, status, receivedAmount and sign.
 * Undeclared keys are dropped here, so the raw body stays the only full copy of what was sent.
 */
package com.evredor.ball.bean.dto.api.egy.wowi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Serves both the deposit and the payout notice; the signature is checked over the raw body.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoWowi {
    private String id;
    private String referenceId;
    private String status;
    private String receivedAmount;
    private String sign;
    /**
     * Caller IP, filled in by the controller.
     */
    private String extInfo;
}
