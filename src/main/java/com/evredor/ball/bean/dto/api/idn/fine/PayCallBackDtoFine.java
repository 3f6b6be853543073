/*
 * Holds an inbound Fine pay notice as text. The code and msg fields sit beside status, payMoney
 * and payFee, and platSign carries the gateway's signature. Keys not declared here are dropped
 * when reading JSON.
 */
package com.evredor.ball.bean.dto.api.idn.fine;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoFine {
    private String code;
    private String msg;
    private String status;
    private String platOrderNum;
    private String orderNum;
    private String method;
    private String name;
    private String payMoney;
    private String payFee;
    private String email;
    private String phone;
    private String platSign;
    /**
     * Caller IP, filled in by the controller.
     */
    private String extInfo;
}
