/*
 * Carries a required money amount and payment id for a recharge.
 */
package com.evredor.ball.bean.dto.req.player;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class RechargeRequest {
    @NotNull(message = "moneyIsEmpty")
    private Double money;
    @NotNull(message = "payIsEmpty")
    private Long payId;
}
