/*
 * Holds an inbound Sun pay notice. Both oriAmount and amount arrive as text, so the two keep their
 * sent form with no float rounding; undeclared keys are skipped.
 */
package com.evredor.ball.bean.dto.api.egy.sun;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SunPayCallBack {
    private String tradeResult;
    private String mchId;
    private String mchOrderNo;
    private String oriAmount;
    private String amount;
    private String orderDate;
    private String orderNo;
    private String sign;
    /**
     * Caller IP, filled in by the controller.
     */
    private String ext;
}
