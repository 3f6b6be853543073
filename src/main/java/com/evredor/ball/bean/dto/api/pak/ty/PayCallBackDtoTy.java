/*
 * Binds a Ty notice: only code, data and sign come from the body, and the values in data keep the
 * raw JSON types Jackson picks.
 */
package com.evredor.ball.bean.dto.api.pak.ty;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.Map;

/**
 * Serves both the deposit and the payout notice; the order details sit in data.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoTy {
    private Integer code;
    private Map<String, Object> data;
    private String sign;
    /**
     * Caller IP, filled in by the controller.
     */
    private String extInfo;
}
