/*
 * Holds the fields of a callback as strings. Jackson fills them from JSON and skips unknown keys,
 * and Lombok @Data generates the accessors, equals, hashCode and toString.
 */
package com.evredor.ball.bean.dto.api.pak.huijin;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoHuijin {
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
