package com.evredor.ball.bean.dto.api.ind.spd;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Answer to a deposit request.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SpdPayResponse {
    /**
     * 1 is success.
     */
    private Integer code;
    /**
     * The payment page address.
     */
    private Object data;
}
