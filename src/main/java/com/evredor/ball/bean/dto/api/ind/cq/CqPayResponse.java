package com.evredor.ball.bean.dto.api.ind.cq;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.Map;

/**
 * Answer to a deposit request.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CqPayResponse {
    /**
     * "0000" is success.
     */
    private String status;
    /**
     * Holds payUrl.
     */
    private Map<String, Object> data;
}
