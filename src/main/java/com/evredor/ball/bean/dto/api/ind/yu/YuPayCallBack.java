/*
 * Binds a Yu deposit notice into text fields and skips unknown keys, so amount keeps the exact
 * form it was sent in.
 */
package com.evredor.ball.bean.dto.api.ind.yu;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Deposit notice. Field names are the signed keys.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class YuPayCallBack {
    private String merchantId;
    private String merchantOrderNo;
    private String amount;
    private String type;
    /**
     * "success" when paid.
     */
    private String status;
    /**
     * Null when the notice has no sign key.
     */
    private String sign;
    /**
     * Caller IP, set where the notice is received; the service checks it against the white list.
     */
    private String ext;
}
