/*
 * Binds an OT reply; error is typed Object, so it takes whatever JSON shape the gateway sends.
 */
package com.evredor.ball.bean.dto.api.ken.ot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.Map;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamBackDtoOT {
    private Integer code;
    private Map<String, Object> data;
    private Object error;
}
