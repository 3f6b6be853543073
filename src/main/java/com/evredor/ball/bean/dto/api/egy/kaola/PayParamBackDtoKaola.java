/*
 * Reads the Kaola reply as err, a number, with its err_msg text and the url.
 */
package com.evredor.ball.bean.dto.api.egy.kaola;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamBackDtoKaola {
    private Integer err;
    private String err_msg;
    private String url;
}
