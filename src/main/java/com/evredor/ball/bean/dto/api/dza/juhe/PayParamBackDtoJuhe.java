/*
 * Reads the Juhe reply to a request as a text code and a payUrl, with other keys ignored.
 */
package com.evredor.ball.bean.dto.api.dza.juhe;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamBackDtoJuhe {
    private String code;
    private String payUrl;
}
