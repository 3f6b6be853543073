/*
 * Reads the IN2 reply to a behalf request. The data field is typed Object, so Jackson yields a map
 * for a JSON object, and the map must be cast before orderNumber is read.
 */
package com.evredor.ball.bean.dto.api.ind.in2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Answer to a payout request.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class In2BehalfResponse {
    /**
     * 0 is success.
     */
    private Integer code;
    private String message;
    /**
     * A map holding orderNumber when the payout was accepted.
     */
    private Object data;
}
