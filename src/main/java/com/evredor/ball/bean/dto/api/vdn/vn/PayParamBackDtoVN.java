package com.evredor.ball.bean.dto.api.vdn.vn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.Map;

/**
 * Answer to a request and, for the callbacks, the notice itself; the order details sit in data.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamBackDtoVN {
    private Integer code;
    private String msg;
    @JsonProperty("data")
    private Map<String, Object> dataMap;
    /**
     * Caller IP, filled in by the controller.
     */
    private String extInfo;
}
