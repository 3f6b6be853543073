/*
 * Binds a gateway reply; success is a primitive boolean, so a reply without it reads as false.
 */
package com.evredor.ball.bean.dto.api.ken;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.Map;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamBackDtoLL {
    private String code;
    private String message;
    private boolean success;
    private Map<String, Object> data;
}
