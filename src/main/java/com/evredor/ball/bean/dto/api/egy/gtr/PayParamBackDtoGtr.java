/*
 * Reads the Gtr reply as a numeric code and a data value of any JSON shape.
 */
package com.evredor.ball.bean.dto.api.egy.gtr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamBackDtoGtr {
    private Integer code;
    private Object data;
}
