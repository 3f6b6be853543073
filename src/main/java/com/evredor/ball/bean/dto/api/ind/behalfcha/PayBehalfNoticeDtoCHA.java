/*
 * Holds a CHA behalf notice with every field as text, so form values bind without conversion and
 * keep their sent spelling. The outcome is in tradeResult, with respCode next to it. The
 * ignore-unknown setting only applies when Jackson reads JSON.
 */
package com.evredor.ball.bean.dto.api.ind.behalfcha;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Payout notice, bound from form fields. Field names are the signed keys.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayBehalfNoticeDtoCHA {
    /**
     * "1" is paid, "2" failed.
     */
    private String tradeResult;
    private String merTransferId;
    private String merNo;
    private String tradeNo;
    private String transferAmount;
    private String applyDate;
    private String respCode;
    private String sign;
    /**
     * Caller IP, set where the notice is received; the service checks it against the white list.
     */
    private String ext;
}
