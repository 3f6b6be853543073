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
 * <p>
 * 幸运大转盘抽奖记录, one row per draw.
 * </p>
 * Callers build rows with createdAt through the builder and read id back, so those columns are
 * declared here instead of being inherited from BaseDAO. The statistics queries alias aggregates
 * onto these fields (count into id or playerId).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("ball_logger_bingo")
public class BallLoggerBingo implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private Long createdAt;
    private Long playerId;
    private String playerName;
    private String superTree;
    /**
     * The player's vipRank (depth in the agent tree) at the time of the draw.
     */
    private Integer step;
    /**
     * 0 普通模式, 1 埋雷模式.
     */
    private Integer model;
    /**
     * Stake, in the smallest money unit.
     */
    private Long money;
    /**
     * Prize, in the smallest money unit.
     */
    private Long bingoMoney;
}
