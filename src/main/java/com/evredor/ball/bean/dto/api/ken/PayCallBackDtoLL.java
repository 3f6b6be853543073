/*
 * Binds a notice into text fields, status and orderType included; the signature field is named
 * signature, not sign, so signature is the key Jackson reads.
 */
package com.evredor.ball.bean.dto.api.ken;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Serves both the deposit and the payout notice.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoLL {
    private String orderNo;
    private String partnerId;
    private String context;
    private String notifyTime;
    private String status;
    private String amount;
    private String orderType;
    private String endTime;
    private String signature;
    /**
     * Caller IP, filled in by the controller.
     */
    private String extInfo;
}
