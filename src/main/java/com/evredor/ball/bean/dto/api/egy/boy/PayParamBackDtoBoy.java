/*
 * Reads the Boy reply to a request into three text fields. The code stays text, not a number, and
 * keys not declared here are ignored.
 */
package com.evredor.ball.bean.dto.api.egy.boy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamBackDtoBoy {
    private String code;
    private String msg;
    /**
     * Pay link on a deposit request.
     */
    private String data;
}
