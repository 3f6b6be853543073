package com.evredor.ball.bean.dto.api.ind.in2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.Map;

/**
 * Answer to a deposit request.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class In2PayResponse {
    /**
     * 0 is success.
     */
    private Integer code;
    /**
     * Holds url.
     */
    private Map<String, Object> data;
}
