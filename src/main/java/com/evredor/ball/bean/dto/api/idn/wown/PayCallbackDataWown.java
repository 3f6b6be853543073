/*
 * One entry of a Wown notice's orders list, with status and receivedAmount as text.
 */
package com.evredor.ball.bean.dto.api.idn.wown;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallbackDataWown {
    private String status;
    private String receivedAmount;
}
