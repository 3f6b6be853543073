/*
 * Reads the Kb reply as a text code and a data value of any JSON shape.
 */
package com.evredor.ball.bean.dto.api.egy.kb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamBackDtoKb {
    private String code;
    private Object data;
}
