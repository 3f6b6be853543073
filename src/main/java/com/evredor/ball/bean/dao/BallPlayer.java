/*
 * Maps one member of ball_player: login and contact data, his place in the agent tree, balances
 * and frozen amounts, recharge, withdrawal and bet totals, VIP and incentive counters, the
 * turnover and brick-moving task state, and details of his last request. For example, a player
 * with id 12 whose superTree is "_5_" has vipRank 2, and each of his direct subordinates carries
 * superTree "_5_12_". equals includes the inherited id and times.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.annotation.Version;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * <p>
 * 会员
 * </p>
 * superTree lists the ancestors' ids, top first, as "_" for a top-level player and "_5_12_" below
 * it, so the subtree of a player is every row whose superTree starts with superTree + id + "_".
 * vipRank is the depth in that tree (1 for a top-level player). Money columns are in
 * BigDecimalUtil.PLAYER_MONEY_UNIT. Every field is boxed so that a builder-made edit object updates
 * only the columns it sets.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@TableName("ball_player")
@JsonIgnoreProperties(ignoreUnknown = true)
public class BallPlayer extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * With MyBatis-Plus's optimistic-lock interceptor, an update by entity adds the current
     * version to its WHERE clause and raises it by one, so a write based on a stale read changes
     * no row. An edit object built without a version is written without that check.
     */
    @Version
    private Long version;
    /**
     * 对外ID
     */
    private Long userId;
    private String username;
    private String password;
    /**
     * 支付密码
     */
    private String payPassword;
    private String email;
    private String phone;
    private String areaCode;
    private String invitationCode;
    /**
     * 1 测试号, 2 正式会员
     */
    private Integer accountType;
    /**
     * 1 正常, 2 禁用
     */
    private Integer status;

    /**
     * 直属上级
     */
    private Long superiorId;
    private String superiorName;
    /**
     * 顶级代理
     */
    private Long topId;
    private String topUsername;
    /**
     * The underscore on both ends keeps the prefix test exact. The subtree of id 1 under "_5_" is
     * "_5_1_", and "_5_12_" does not start with it, while a bare "_5_1" would also match "_5_12_".
     */
    private String superTree;
    /**
     * 层级
     */
    private Integer vipRank;
    /**
     * 团队人数
     */
    private Integer groupSize;
    /**
     * 直属下级人数
     */
    private Integer directlySubordinateNum;

    private Long balance;
    private Long frozenBet;
    private Long frozenWithdrawal;

    /**
     * 累计充值
     */
    private Long cumulativeTopUp;
    /**
     * 线上充值
     */
    private Long onLineTopUp;
    private Long firstTopUp;
    private Long firstTopUpTime;
    private Long secondTopUp;
    private Long secondTopUpTime;
    private Long maxTopUp;
    private Integer topUpTimes;
    /**
     * 累计提现
     */
    private Long cumulativeReflect;
    private Long maxReflect;
    private Long cumulativeWinning;
    private Long cumulativeActivity;
    /**
     * 累计投注
     */
    private Long accumulativeBet;
    private Long accumulateCbet;

    private Integer vipLevel;
    private Integer vipLevelb;
    /**
     * 投注天数 (团队激励)
     */
    private Integer betCount;
    private Integer betCountb;
    private Integer betCountc;
    private Integer betCountd;
    /**
     * "1" once today's team incentive was counted
     */
    private String betToday;
    private Integer wiClear;
    private Integer potentiality;
    private Integer highMark;
    private Integer watched;

    /**
     * 流水任务: 0 未开启, 1 开启, 2 已达标; gameFinish is the required turnover, gameFinish2 the
     * turnover done, gameFinish3 when the requirement was set.
     */
    private Integer gameFinishOn;
    private Long gameFinish;
    private Long gameFinish2;
    private Long gameFinish3;
    /**
     * 搬砖任务: same layout as gameFinish, accountMove the amount done, accountMove2 the amount
     * required, accountMove3 when the requirement was set.
     */
    private Integer accountMoveOn;
    /**
     * The order is the reverse of gameFinish: here the first column holds the amount done and the
     * second the amount required, so the two tasks cannot share comparison code column for column.
     */
    private Long accountMove;
    private Long accountMove2;
    private Long accountMove3;

    /**
     * 最近一次请求IP and its country
     */
    private String theNewIp;
    private String loginContry;
    /**
     * Last changed payment detail, one of CommonContant.EDIT_PAY_STRING, and when.
     */
    private String editPay;
    private Long editPayTime;
    /**
     * 1 marks an account flagged for rebate abuse (打水)
     */
    private Integer daShui;
}
