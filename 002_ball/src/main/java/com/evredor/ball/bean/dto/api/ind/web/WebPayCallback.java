package com.evredor.ball.bean.dto.api.ind.web;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Deposit notice of the WEB channel. The signature covers every non-empty field except sign and
 * ext.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class WebPayCallback {
    private String merchantNo;
    /**
     * Our order number.
     */
    private String orderNo;
    /**
     * The gateway's order number.
     */
    private String sysOrderNo;
    private String amount;
    /**
     * Amount paid; the deposit is credited with it.
     */
    private String payAmount;
    /**
     * "1" is paid.
     */
    private String status;
    private String sign;
    /**
     * Caller IP, set where the notice is received; the service checks it against the white list.
     */
    private String ext;
}
