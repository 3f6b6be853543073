/*
 * Binds an incoming JSON payload to string fields, ignoring unknown properties; Lombok generates
 * accessors, equals, hashCode and toString.
 */
package com.evredor.ball.bean.dto.api.egy.ow;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoOW {

    private String appID;
    private String currencyCode;
    private String tradeCode;
    private String outTradeNo;
    /**
     * Kept as text, so binding does no numeric parsing.
     */
    private String totalAmount;
    private String productTitle;
    private String payCode;
    private String payDatetime;
    private String sign;
    private String extInfo;

}
