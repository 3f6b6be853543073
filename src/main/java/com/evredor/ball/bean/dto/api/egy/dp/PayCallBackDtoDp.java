/*
 * Holds an inbound Dp notice as text. The amount and realAmount fields arrive side by side, with
 * balance and errorMsg next to them, and any key not declared here is skipped on reading.
 */
package com.evredor.ball.bean.dto.api.egy.dp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Serves both the deposit and the payout notice.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoDp {
    private String systemOrderNo;
    private String merchantOrderNo;
    private String amount;
    private String realAmount;
    private String balance;
    private String status;
    private String errorMsg;
    private String sign;
    /**
     * Caller IP, filled in by the controller.
     */
    private String extInfo;
}
