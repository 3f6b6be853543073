/*
 * Reads the Sh reply to a behalf request as a success flag and a result of any JSON shape.
 */
package com.evredor.ball.bean.dto.api.egy.sh;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BehalfParamBackDtoSh {
    private Boolean success;
    private Object result;
}
