/*
 * Reads the Hai pay reply as a text code and data held as a map of keys to values.
 */
package com.evredor.ball.bean.dto.api.idn.hai;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.Map;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamBackDtoHai {
    private String code;
    private Map<String, Object> data;
}
