/*
 * Holds an IN2 deposit notice with the gateway's snake_case keys as field names, so Lombok names
 * the accessors getOut_trade_no, getTotal_fee and so on. The total_fee, poundage and account_fee
 * values stay text, so their digits reach the code exactly as sent.
 */
package com.evredor.ball.bean.dto.api.ind.in2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Deposit notice, bound from form fields. Field names are the wire and signed keys, so renaming
 * one breaks binding and signing.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class In2PayCallBack {
    /**
     * Platform order number.
     */
    private String order_number;
    /**
     * "payin_success" when paid.
     */
    private String status;
    private String merchantid;
    /**
     * Our order number.
     */
    private String out_trade_no;
    /**
     * Amount paid (rupees); the deposit is credited with it.
     */
    private String total_fee;
    /**
     * Fee.
     */
    private String poundage;
    /**
     * Amount less fee.
     */
    private String account_fee;
    /**
     * Kept as sent so it can be compared with the signature computed over the other fields.
     */
    private String sign;
    /**
     * Caller IP, set where the notice is received; the service checks it against the white list.
     */
    private String ext;
}
