/*
 * Holds a CQ deposit notice with partnerId, mchOrderNum, amount and status as text, so each
 * reaches the code in the form sent; undeclared keys are ignored on reading.
 */
package com.evredor.ball.bean.dto.api.ind.cq;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Deposit notice. Field names are the signed keys.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CqPayCallBack {
    private String partnerId;
    private String mchOrderNum;
    private String amount;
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
