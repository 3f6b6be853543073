/*
 * Binds an INPAY or RRT deposit notice into text fields, so amounts such as "100.00" keep the
 * exact form they were sent in, and any key the class lacks is skipped.
 */
package com.evredor.ball.bean.dto.api.ind.inpay;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Deposit notice of the INPAY and RRT gateways. Field names are the wire and signed keys.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class InPayCallback {
    /**
     * The snake-case name is kept so that Jackson reads the key merchant_order_num through the
     * Lombok accessors without a mapping annotation.
     */
    private String merchant_order_num;
    private String channel_id;
    private String amount;
    /**
     * Amount actually paid; the deposit is credited with it.
     */
    private String actual_amount;
    private String commission;
    private String currency;
    private String remark;
    /**
     * "2" is paid.
     */
    private String status;
    private String sign;
    /**
     * Caller IP, set where the notice is received; the service checks it against the white list.
     */
    private String ext;
}
