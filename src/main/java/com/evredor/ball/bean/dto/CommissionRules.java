/*
 * Describes one level of a commission strategy: the level counted upward from the player, and the
 * percentage kept as a string, which is turned into a fraction by dividing by
 * BigDecimalUtil.PER_UNIT.
 */
package com.evredor.ball.bean.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * One level of a commission strategy's rules.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CommissionRules implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 层级, 0 = 本人, 1 = 直属上级, ... */
    private Integer level;
    /** 返佣比例, a percentage (divided by BigDecimalUtil.PER_UNIT) */
    private String commission;
}
