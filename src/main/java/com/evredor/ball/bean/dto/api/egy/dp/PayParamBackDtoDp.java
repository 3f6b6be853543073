/*
 * Reads the Dp reply. The data field is typed Object, so Jackson gives it a map, list, string or
 * number to match the JSON sent.
 */
package com.evredor.ball.bean.dto.api.egy.dp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamBackDtoDp {
    private String code;
    private String msg;
    private Object data;
}
