/*
 * Reads the Xinfa reply to a request as status and msg text, with other keys ignored.
 */
package com.evredor.ball.bean.dto.api.dza.xinfa;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamBackDtoXinfa {
    private String status;
    private String msg;
}
