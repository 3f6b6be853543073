/*
 * Describes one deposit policy that matched a deposit, built with @Builder or bound empty through
 * the no-args constructor. rate and fixed stay the text they were given, so the code that computes
 * discount must parse them.
 */
package com.evredor.ball.bean.dto.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One deposit policy that applies to a deposit. The caller fills discount with
 * BallPlayerServiceImpl.rechargeDiscount before paying or logging it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RechargeRebateDto {

    /**
     * 存款策略类型, see BallDepositPolicy
     */
    private Integer depositPolicyType;
    /**
     * The channel the deposit came through
     */
    private Long payId;
    /**
     * Percent of the deposit, and whole money units added on top
     */
    private String rate;
    private String fixed;
    /**
     * The amount paid to the player, in the smallest money unit
     */
    private Long discount;
    /**
     * true pays the discount at once; false logs it as a pending rebate for an admin
     */
    private boolean autoSettlement;
}
