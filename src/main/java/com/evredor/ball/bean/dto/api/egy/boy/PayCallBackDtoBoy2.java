/*
 * Holds an inbound notice of the Boy channel under its snake_case keys. Amount and rate stay text,
 * so their digits reach the code as sent; keys not declared here are skipped.
 */
package com.evredor.ball.bean.dto.api.egy.boy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoBoy2 {
    private String merchant_no;
    private String out_trade_no;
    private String pay_type;
    private String pay_amount;
    private String status;
    private String pay_rate;
    private String msg;
    private String pay_way;
    private String sign;
    /**
     * Caller IP, filled in by the controller.
     */
    private String extInfo;
}
