/*
 * Holds the single settings row of ball_system_config, grouped by the feature each setting
 * controls: back-office access and general options, withdrawal and recharge limits, the task
 * settings, rebates and match betting. Switches and counts are Integer, limits and the game prefix
 * are Long, and rates, lists and messages are strings kept as written. Every field is boxed, so an
 * unset column reads as null rather than 0. The class declares its own id and times instead of
 * extending BaseDAO.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 系统设置 (one row)
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("ball_system_config")
public class BallSystemConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * IdType.AUTO leaves the key to the database's auto-increment.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private Long createdAt;
    private Long updatedAt;
    /** 后台白名单开关 0-关 */
    private Integer openWhite;
    private String abnormalWiConfig;
    private String aliFaceSdk;
    private String phoneAreaCode;
    private Integer dialogNotice;
    private Integer queueOn;
    private Integer statisTime;
    private Integer vipModel;
    private Integer withdrawalClearCount;
    private String usdtWithdrawPer;
    private Integer more1u;
    private Integer more1uCount;
    private Integer more1uMin;
    private Integer reMax;
    private Integer reMaxu;
    private Integer reTimeu;
    /** 打码/迁移 */
    private Integer gameFinish;
    private Integer gameFinishPlayer;
    private Integer gameFinishModel;
    private String gameFinishConf;
    private String gameFinishMsg;
    private String gameFinishMsg2;
    private String gameFinishTime2;
    private String gameFinishTime3;
    private Integer gameFinishTime4;
    private Integer gameFinishMin2;
    private String closeTrees;
    private Integer finishMove;
    private Integer accountMove;
    private String accountConf;
    private String accountMsg;
    private String accountMsg2;
    private String accountTime;
    private String accountTime2;
    private String accountTime3;
    private Integer accountTime4;
    /** 返利 */
    private Integer backType;
    private Integer switchRebate;
    private String rebateTime;
    private Integer rebateWeek;
    private Integer dayAimBetc;
    private Integer dayAimBetm;
    private Integer weekAim;
    private Integer monthAim;
    /** 赛事 */
    private Integer openBall8;
    private String ball8Api;
    private String ball8DefImg;
    private Long gamePrefix;
    private String gameOddsFull;
    private String gameOddsHalf;
    private String gameCurrBet;
    private String gameCurrMax;
    private String gameTotalBet;
    private Long playerBetMin;
    private Long playerBetMinb;
    private Long playerBetMinc;
    private Long playerBetMax;
    private Long playerBetMaxb;
    private Long playerBetMaxc;
}
