/*
 * Holds an inbound Hai notice as text. It carries both the merchant's and the platform's order
 * numbers and times, along with fee and the errorCode and errorMessage pair. One shape serves both
 * kinds of notice, so any field a given kind does not send stays null.
 */
package com.evredor.ball.bean.dto.api.idn.hai;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Serves both the deposit and the payout notice.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoHai {
    private String merchantNo;
    private String merchantOrderNo;
    private String plaOrderNo;
    private String status;
    private String amount;
    private String merchantPayTime;
    private String plaStatusTime;
    private String fee;
    private String errorCode;
    private String errorMessage;
    private String sign;
    /**
     * Caller IP, filled in by the controller.
     */
    private String extInfo;
}
