/*
 * Holds an inbound Sun behalf notice as text fields named after the wire keys. The tradeResult,
 * respCode and transferAmount values arrive unchanged, and undeclared keys are skipped when
 * reading JSON.
 */
package com.evredor.ball.bean.dto.api.egy.sun;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SunBehalfCallBack {
    private String tradeResult;
    private String merTransferId;
    private String merNo;
    private String tradeNo;
    private String transferAmount;
    private String applyDate;
    private String version;
    private String respCode;
    private String sign;
    /**
     * Caller IP, filled in by the controller.
     */
    private String ext;
}
