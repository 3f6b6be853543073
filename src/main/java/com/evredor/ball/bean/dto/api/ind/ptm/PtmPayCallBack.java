/*
 * Binds a PTM deposit notice into text fields; the snake-case keys transaction_id and
 * amount_origin map to their wire keys through the Lombok accessors, and unknown keys are skipped.
 */
package com.evredor.ball.bean.dto.api.ind.ptm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Deposit notice. Field names are the wire and signed keys.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PtmPayCallBack {
    private String memberid;
    private String orderid;
    private String transaction_id;
    private String amount_origin;
    /**
     * Amount paid; the deposit is credited with it.
     */
    private String amount;
    private String datetime;
    /**
     * "00" is paid.
     */
    private String returncode;
    /**
     * Null when the notice has no sign key; binding does not check it.
     */
    private String sign;
    /**
     * Caller IP, set where the notice is received; the service checks it against the white list.
     */
    private String ext;
}
