package com.evredor.ball.bean.dto.api.ind.gr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.Map;

/**
 * Answer to a deposit request.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class GrPayResponse {
    /**
     * 200 is success.
     */
    private Integer code;
    /**
     * Holds payUrl.
     */
    private Map<String, String> data;
}
