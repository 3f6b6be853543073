/*
 * Reads the CHA reply to a behalf request as three text values, respCode, errorMsg and tradeNo;
 * undeclared keys are ignored.
 */
package com.evredor.ball.bean.dto.api.ind.behalfcha;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Answer to a payout request.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayBehalfCallBackDtoCHA {
    /**
     * "SUCCESS" when the payout was accepted.
     */
    private String respCode;
    private String errorMsg;
    private String tradeNo;
}
