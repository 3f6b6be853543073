/*
 * Binds an LQ notice; fields keep the snake-case wire keys, status is an Integer parsed on
 * binding, and the rest stays text as sent.
 */
package com.evredor.ball.bean.dto.api.vdn.lq;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoLQ {
    private String mch_id;
    private String order_no;
    private String trade_no;
    private String amount;
    private String act_amount;
    private String fee;
    private Integer status;
    private String timestamp;
    private String payment_time;
    private String sign;
    /**
     * Caller IP, filled in by the controller.
     */
    private String extInfo;
}
