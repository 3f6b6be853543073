/*
 * Reads the WD reply to a request as status, msg and url text, ignoring any other keys.
 */
package com.evredor.ball.bean.dto.api.dza.wd;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamBackDtoWD {
    private String status;
    private String msg;
    private String url;
}
