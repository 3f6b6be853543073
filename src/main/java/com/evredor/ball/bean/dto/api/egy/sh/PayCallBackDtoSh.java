/*
 * Holds an inbound Sh notice as text. Because ext and extInfo are separate fields, setting the
 * caller IP can never overwrite the signed extInfo value the gateway sent. Keys not declared here
 * are ignored on reading.
 */
package com.evredor.ball.bean.dto.api.egy.sh;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Serves both the deposit and the payout notice. extInfo is the gateway's own pass-through field and is
 * signed; the caller IP goes to ext.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoSh {
    private String event;
    private String outTradeNo;
    private String transNo;
    private String transStatus;
    private String transAmt;
    private String completionTime;
    private String extInfo;
    private String sign;
    /**
     * Caller IP, filled in by the controller.
     */
    private String ext;
}
