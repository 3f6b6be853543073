/*
 * Holds a callback payload that Jackson binds by field name, keeping every value as text and
 * skipping any unknown property instead of failing.
 */
package com.evredor.ball.bean.dto.api.egy.boy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true )
public class PayCallBackDtoBoy {

    private  String merchant_no;

    private  String out_trade_no;

    private  String pay_type;

    /**
     * Kept as a string, so binding does no numeric parsing.
     */
    private  String pay_amount;

    private  String status;

    private  String pay_rate;

    private  String msg;

    private  String pay_way;

    private  String sign;

    private String extInfo;

}
