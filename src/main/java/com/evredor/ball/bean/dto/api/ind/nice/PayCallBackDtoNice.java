/*
 * Binds a NICE deposit notice into text fields and skips unknown keys, so each value keeps the
 * form it was sent in.
 */
package com.evredor.ball.bean.dto.api.ind.nice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Deposit notice. Field names are the signed keys.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoNice {
    private String merId;
    private String orderId;
    private String sysOrderId;
    private String desc;
    /**
     * Kept as text so that a value such as "100.00" is not reformatted.
     */
    private String orderAmt;
    /**
     * "1" is paid.
     */
    private String status;
    private String nonceStr;
    /**
     * Base64 RSA signature over the upper-case MD5 of the sorted fields.
     */
    private String sign;
    /**
     * Caller IP, set where the notice is received; the service checks it against the white list.
     */
    private String extInfo;
}
