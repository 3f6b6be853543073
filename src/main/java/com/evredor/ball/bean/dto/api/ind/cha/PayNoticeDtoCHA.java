/*
 * Holds a CHA deposit notice as text form fields. Both oriAmount and amount are kept, so the
 * ordered and the paid sums stay apart, and merRetMsg and orderDate come back as sent. Jackson's
 * ignore-unknown setting matters only when the notice is read as JSON.
 */
package com.evredor.ball.bean.dto.api.ind.cha;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Deposit notice, bound from form fields. Field names are the signed keys.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayNoticeDtoCHA {
    /**
     * "1" is paid.
     */
    private String tradeResult;
    private String mchId;
    private String mchOrderNo;
    private String oriAmount;
    /**
     * Amount paid; the deposit is credited with it.
     */
    private String amount;
    private String orderDate;
    private String orderNo;
    private String merRetMsg;
    private String sign;
    /**
     * Caller IP, set where the notice is received; the service checks it against the white list.
     */
    private String ext;
}
