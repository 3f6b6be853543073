/*
 * Holds an inbound Kaola notice. The status field binds to an Integer, so it is null when the key
 * is missing; order and amount stay text.
 */
package com.evredor.ball.bean.dto.api.egy.kaola;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Serves both the deposit and the payout notice.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoKaola {
    private String order;
    private String amount;
    private Integer status;
    /**
     * Caller IP, filled in by the controller.
     */
    private String extInfo;
}
