/*
 * Reads the Wowi reply: code and message as text, and data as a map of JSON keys to values of any
 * shape.
 */
package com.evredor.ball.bean.dto.api.egy.wowi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.Map;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamBackDtoWowi {
    private String code;
    private String message;
    private Map<String, Object> data;
}
