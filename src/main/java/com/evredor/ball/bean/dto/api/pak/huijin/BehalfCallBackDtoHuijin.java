/*
 * Binds a Huijin notice into text fields and skips unknown keys; the outcome is in state, not
 * status, so state is the key Jackson reads.
 */
package com.evredor.ball.bean.dto.api.pak.huijin;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BehalfCallBackDtoHuijin {
    private String mchOrderNo;
    private String transferId;
    private String amount;
    private String state;
    private String sign;
    /**
     * Caller IP, filled in by the controller.
     */
    private String extInfo;
}
