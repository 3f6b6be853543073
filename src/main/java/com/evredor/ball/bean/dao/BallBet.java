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
 * 注单
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@TableName("ball_bet")
public class BallBet extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long playerId;
    private String username;
    private String superTree;
    /**
     * 订单号
     */
    private String orderNo;
    private Long gameId;
    /**
     * 赔率(比分)ID
     */
    private Long gameLossPerCentId;
    /**
     * 1 半场 2 全场
     */
    private Integer gameType;
    /**
     * 1 正猜, otherwise 反猜
     */
    private Integer betType;
    /**
     * 1 保本: a losing bet gets its stake back
     */
    private Integer even;
    private Long betMoney;
    /**
     * 派奖金额, stake included
     */
    private Long winningAmount;
    /**
     * 开奖状态 0 未开奖 1 中奖 2 未中奖
     */
    private Integer statusOpen;
    /**
     * 结算状态 0 未结算 1 已结算
     */
    private Integer statusSettlement;
    private Long settlementTime;
    private String settlememntPerson;
    /**
     * 比赛开始时间
     */
    private Long startTime;
    /**
     * 结算日 yyyy-MM-dd
     */
    private String ymdS;
}
