/*
 * Reads the Sun reply to a behalf request as respCode and errorMsg text.
 */
package com.evredor.ball.bean.dto.api.egy.sun;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SunBehalfResponse {
    private String respCode;
    private String errorMsg;
}
