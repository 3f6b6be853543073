package com.evredor.ball.bean.dto.api.ind.nice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Answer to a deposit request.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamBackDtoNice {
    /**
     * "1" is success.
     */
    private String code;
    /**
     * A map holding payurl.
     */
    private Object data;
}
