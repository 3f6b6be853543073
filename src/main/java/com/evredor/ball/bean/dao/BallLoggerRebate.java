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
 * 充值返利记录 (a deposit discount or rebate granted to a player)
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@TableName("ball_logger_rebate")
public class BallLoggerRebate extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long playerId;
    private String playerName;
    private Integer accountType;
    private String superTree;
    private Integer step;
    private String topUsername;
    private String firstUsername;
    /**
     * Player whose deposit earned this rebate, when it is not the player's own
     */
    private String fromName;
    /**
     * 返利金额, the deposit it was computed from and that deposit in USDT terms
     */
    private Long money;
    private Long moneyReal;
    private Long moneyUsdt;
    /**
     * Rate and fixed part of the deposit policy, and the channel's exchange rate
     */
    private String rate;
    private String fixed;
    private String rateUsdt;
    /**
     * 充值通道
     */
    private Long payId;
    private Integer payType;
    private Integer payTypeOnff;
    /**
     * 存款策略类型 (0 first deposit, 4/8 rebates ...)
     */
    private Integer type;
    /**
     * 1 pending, 2 paid
     */
    private Integer status;
    private String operUser;
    private String orderNo;
}
