/*
 * Reads the Tda reply: code and msg as text, and data as a map whose values Jackson must read as
 * strings.
 */
package com.evredor.ball.bean.dto.api.egy.tda;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.Map;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamBackDtoTda {
    private String code;
    private String msg;
    private Map<String, String> data;
}
