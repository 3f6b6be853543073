/*
 * Binds an At notice that has no sign field: only sn, amount and status are read from the body,
 * and other keys are skipped.
 */
package com.evredor.ball.bean.dto.api.pak.at;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Serves both the deposit and the payout notice.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoAt {
    private String sn;
    private String amount;
    private String status;
    /**
     * Caller IP, filled in by the controller.
     */
    private String extInfo;
}
