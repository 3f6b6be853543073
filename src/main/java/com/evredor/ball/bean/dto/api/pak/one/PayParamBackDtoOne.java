/*
 * Binds a One reply; code and message are text, and data arrives as a map of raw JSON values.
 */
package com.evredor.ball.bean.dto.api.pak.one;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.Map;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamBackDtoOne {
    private String code;
    private String message;
    private Map<String, Object> data;
}
