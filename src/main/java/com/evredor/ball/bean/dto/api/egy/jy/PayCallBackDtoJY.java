/*
 * Carries a payment callback's status, error fields, merchant and order numbers, order and paid
 * amounts, times, sign and extInfo, all as strings.
 */
package com.evredor.ball.bean.dto.api.egy.jy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoJY {
    private String busi_code;
    private String err_code;
    private String err_msg;
    private String mer_no;
    private String mer_order_no;
    private String order_amount;
    private String order_no;
    private String order_time;
    private String pay_amount;
    private String pay_time;
    private String status;
    private String sign;
    private String extInfo;
}
