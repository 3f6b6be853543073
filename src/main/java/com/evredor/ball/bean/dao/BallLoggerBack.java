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
 * 返利记录, one rebate of one settled bet to one player
 * </p>
 * Callers set createdAt through the builder, so id and createdAt are declared here.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("ball_logger_back")
public class BallLoggerBack implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private Long createdAt;
    /**
     * 数据发生日 yyyy-MM-dd
     */
    private String ymd;
    /**
     * 比赛开始时间 and its day
     */
    private Long startTime;
    private String startYmd;
    private Long money;
    /**
     * 1 流水返利 (on the stake) 2 彩金返利 (on the profit)
     */
    private Integer type;
    /**
     * 2 已发放 3 待结算
     */
    private Integer status;
    private Integer accountType;
    private Long playerId;
    private String playerName;
    private String superTree;
    /**
     * 层级 (vipRank)
     */
    private Integer step;
    private String topUsername;
    private String firstUsername;
    private String orderNo;
    private Long gameId;
}
