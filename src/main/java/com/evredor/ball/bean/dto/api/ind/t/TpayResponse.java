package com.evredor.ball.bean.dto.api.ind.t;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Answer to a deposit request.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class TpayResponse {
    /**
     * 200 is success.
     */
    private Integer code;
    /**
     * A map holding url.
     */
    private Object data;
}
