/*
 * Binds a Huijin reply; data arrives as a map of raw JSON values keyed by name.
 */
package com.evredor.ball.bean.dto.api.pak.huijin;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.Map;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamBackDtoHuijin {
    private String code;
    private String msg;
    private Map<String, Object> data;
}
