/*
 * Binds a reply; errorCode is a primitive int, so a missing key reads as 0.
 */
package com.evredor.ball.bean.dto.api.shared;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayResponseShared {
    private int errorCode;
    private Object data;
}
