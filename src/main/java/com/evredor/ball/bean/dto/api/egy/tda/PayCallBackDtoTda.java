/*
 * Carries a payment callback's fields as strings for Jackson to bind, ignoring unknown JSON
 * properties, with Lombok supplying the accessors.
 */
package com.evredor.ball.bean.dto.api.egy.tda;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoTda {

    private String mchNo;
    private String payOrderId;
    private String mchOrderNo;
    private String amount;
    private String paidAmount;
    private String state;
    private String sign;
    private String reqTime;
    private String extInfo;
}
