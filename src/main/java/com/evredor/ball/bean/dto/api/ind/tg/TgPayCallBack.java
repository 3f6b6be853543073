/*
 * Binds an unsigned TG deposit notice; amount is a Double, so a JSON number such as 150.5 arrives
 * as 150.5 and a missing amount stays null.
 */
package com.evredor.ball.bean.dto.api.ind.tg;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Deposit notice; not signed, only the white list guards it.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class TgPayCallBack {
    private String out_trade_no;
    /**
     * "SUCCESS" when paid.
     */
    private String status;
    private Double amount;
    /**
     * Caller IP, set where the notice is received; the service checks it against the white list.
     */
    private String ext;
}
