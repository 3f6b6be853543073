/*
 * Binds an unsigned deposit notice into text fields, so amount2 keeps the exact form it was sent
 * in, and unknown keys are skipped.
 */
package com.evredor.ball.bean.dto.api.ind.meta;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Deposit notice; the gateway does not sign it, only the white list guards it.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoMeta {
    private String orderId;
    /**
     * "2" is paid.
     */
    private String status;
    /**
     * Amount paid; the deposit is credited with it.
     */
    private String amount2;
    /**
     * Caller IP, set where the notice is received; the service checks it against the white list.
     */
    private String extInfo;
}
