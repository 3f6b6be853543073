/*
 * Holds a payment callback payload bound from JSON, with Lombok generating accessors, equality and
 * toString; unknown JSON keys are skipped rather than failing deserialization.
 */
package com.evredor.ball.bean.dto.api.ind.ok;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties( ignoreUnknown = true )
public class OkPayCallBack {

    private Integer mchId;
    /**
     * Snake_case field names produce matching Jackson property names, so incoming keys bind
     * without annotations.
     */
    private String out_trade_no;
    private String currency;
    private Double money;
    private String attach;
    private Double pay_money;
    private Double merchant_ratio;
    private Double real_money;
    private Integer status;
    private String sign;


}
