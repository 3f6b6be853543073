/*
 * Holds a payment response as plain string fields for Jackson to bind, with Lombok generating the
 * accessors.
 */
package com.evredor.ball.bean.dto.api.egy.sun;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SunPayResponse {
    private String respCode;
    private String tradeMsg;
    private String signType;
    private String sign;
    private String mchId;
    private String mchOrderNo;
    /**
     * Amounts stay as text, and nothing here parses or validates them.
     */
    private String oriAmount;
    private String tradeAmount;
    private String orderDate;
    private String orderNo;
    private String tradeResult;
    private String payInfo;
}
