/*
 * Binds a Ty reply; code stays null when absent, and data is a map of raw JSON values.
 */
package com.evredor.ball.bean.dto.api.pak.ty;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.Map;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamBackDtoTy {
    private Integer code;
    private String msg;
    private Map<String, Object> data;
}
