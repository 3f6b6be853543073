/*
 * Binds the gateway's reply; data is typed Object, so a JSON object arrives as a Map that callers
 * must cast before reading txnPayLink.
 */
package com.evredor.ball.bean.dto.api.ind.lame;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Answer to a deposit or payout request.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamBackDtoLame {
    /**
     * "0000" is success.
     */
    private String code;
    private String msg;
    /**
     * A map holding txnPayLink for a deposit.
     */
    private Object data;
}
