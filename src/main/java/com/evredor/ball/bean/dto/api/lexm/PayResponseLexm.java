/*
 * Binds a Lexm reply into three text fields; every other key in the reply is skipped.
 */
package com.evredor.ball.bean.dto.api.lexm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayResponseLexm {
    private String respCode;
    private String tradeResult;
    private String payInfo;
}
