/*
 * Holds an inbound Fine behalf notice as text. The gateway's signature arrives in platSign, not
 * sign. The money, fee and feeType values come as sent, and undeclared keys are ignored on
 * reading.
 */
package com.evredor.ball.bean.dto.api.idn.fine;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BehalfCallBackDtoFine {
    private String platOrderNum;
    private String orderNum;
    private String money;
    private String feeType;
    private String fee;
    private String name;
    private String number;
    private String bankCode;
    private String status;
    private String statusMsg;
    private String description;
    private String platSign;
    /**
     * Caller IP, filled in by the controller.
     */
    private String extInfo;
}
