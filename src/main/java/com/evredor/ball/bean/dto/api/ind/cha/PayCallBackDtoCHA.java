package com.evredor.ball.bean.dto.api.ind.cha;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Answer to a deposit request.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoCHA {
    /**
     * "SUCCESS" when the order was accepted.
     */
    private String respCode;
    /**
     * The payment page address.
     */
    private String payInfo;
}
