/*
 * Maps one VIP level of ball_vip: its number, win bonus, the top-up needed to reach it and a daily
 * reward. With thresholds of 0, 100 and 500, a player whose cumulative top-up is 300 whole units
 * holds the level of the 100 row. equals includes the inherited columns.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * <p>
 * VIP等级
 * </p>
 * A player holds the highest level whose rechargeMoney his cumulative top-up reaches.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@TableName("ball_vip")
public class BallVip extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer level;
    /**
     * 中奖加成, per PLAYER_MONEY_UNIT of the winnings; "0" for none
     */
    private String levelProfit;
    /**
     * 升级所需累计充值 (whole units)
     */
    private Long rechargeMoney;
    /**
     * 每日奖励 (whole units)
     */
    private Long dayReward;
}
