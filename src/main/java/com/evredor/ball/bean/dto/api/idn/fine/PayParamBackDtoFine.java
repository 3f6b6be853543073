/*
 * Reads the Fine reply as platRespCode text and the url, with other keys ignored.
 */
package com.evredor.ball.bean.dto.api.idn.fine;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamBackDtoFine {
    private String platRespCode;
    private String url;
}
