/*
 * Reads the Hai reply to a behalf request as code and message text.
 */
package com.evredor.ball.bean.dto.api.idn.hai;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BehalfParamBackDtoHai {
    private String code;
    private String message;
}
