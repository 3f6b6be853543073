/*
 * Binds a V8 reply; success is a Boolean, so a reply without it leaves null rather than false.
 */
package com.evredor.ball.bean.dto.api.vdn.v8;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.Map;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamBackDtoV8 {
    private Boolean success;
    private String message;
    private Map<String, String> data;
}
