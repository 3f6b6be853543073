package com.evredor.ball.bean.dto.api.ind.meta;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.Map;

/**
 * Answer to a deposit request.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayResponseDtoMeta {
    /**
     * 200 is success.
     */
    private Integer code;
    /**
     * Holds url.
     */
    private Map<String, String> data;
}
