/*
 * Reads the Td reply: code and msg as text, a Boolean result that stays null when absent, and data
 * as a key-to-value map.
 */
package com.evredor.ball.bean.dto.api.egy.td;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.Map;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamBackDtoTd {
    private String code;
    private String msg;
    private Boolean result;
    private Map<String, Object> data;
}
