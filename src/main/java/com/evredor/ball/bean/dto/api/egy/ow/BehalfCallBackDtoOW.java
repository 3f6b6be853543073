/*
 * Binds an incoming JSON payload to string fields; Lombok generates accessors, equals, hashCode
 * and toString.
 */
package com.evredor.ball.bean.dto.api.egy.ow;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BehalfCallBackDtoOW {

    private String appID;
    private String currencyCode;
    private String outTradeNo;
    private String totalAmount;
    private String remitResult;
    private String remitDate;
    private String sign;
    private String extInfo;

}
