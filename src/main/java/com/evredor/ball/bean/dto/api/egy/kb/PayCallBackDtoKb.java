/*
 * Holds a payment callback's fields as strings that Jackson binds from JSON, through setters that
 * Lombok generates.
 */
package com.evredor.ball.bean.dto.api.egy.kb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoKb {
    private String merchant_no;
    private String order_no;
    private String trade_no;
    private String order_amount;
    private String trade_amount;
    private String trade_status;
    private String timestamp;
    private String transfer_ref_no;
    private String order_attach;
    private String cancel_message;
    private String sign;
    private String extInfo;
}
