/*
 * Holds a payment callback's values as plain strings. Lombok @Data supplies the accessors, and
 * Jackson drops any JSON key that has no matching field.
 */
package com.evredor.ball.bean.dto.api.idn.adm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoAdm {

    private String statusInfo;
    private String orderStatus;
    private String mchId;
    private String mchOrderNo;
    private String tradeAmount;
    private String oriAmount;
    private String actAmount;
    private String orderTime;
    private String orderNo;
    private String merRetMsg;
    /**
     * The underscore is kept in the name, so Jackson binds this field to the JSON key trans_info
     * rather than a camel-case key.
     */
    private String trans_info;
    private String payment;
    private String sign;
    private String extInfo;
}
