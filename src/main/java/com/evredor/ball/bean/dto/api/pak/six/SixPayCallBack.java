/*
 * Binds a Six notice; status is an Integer and the amounts are Long, so each is parsed on binding
 * and a missing one stays null instead of 0.
 */
package com.evredor.ball.bean.dto.api.pak.six;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Amounts are whole numbers in the gateway's smallest unit; the signature joins the field values as
 * they print, so they stay numbers.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SixPayCallBack {
    private String appId;
    private Integer status;
    private String customOrderId;
    private Long amount;
    private Long realAmount;
    private String payTime;
    private String remark;
    private String sign;
    /**
     * Caller IP, filled in by the controller.
     */
    private String ext;
}
