package com.evredor.ball.bean.dto.api.ind.yu;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Answer to a deposit request.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class YuPayResponse {
    /**
     * 0 is success.
     */
    private Integer code;
    /**
     * A map holding url.
     */
    private Object data;
}
