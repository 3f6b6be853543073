/*
 * Holds a GR deposit notice: orderId and orderAmt as text, status as an Integer that is null when
 * missing, and sign. Undeclared keys are skipped.
 */
package com.evredor.ball.bean.dto.api.ind.gr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Deposit notice.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class GrPayCallback {
    private String orderId;
    private String orderAmt;
    /**
     * 1 is paid.
     */
    private Integer status;
    private String sign;
    /**
     * Caller IP, set where the notice is received; the service checks it against the white list.
     */
    private String ext;
}
