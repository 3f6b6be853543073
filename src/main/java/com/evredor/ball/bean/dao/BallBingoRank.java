package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.annotation.Version;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * <p>
 * 幸运大转盘排行榜, one row per player name (unique), the persisted copy of the Redis sorted set
 * player_bingo_rank.
 * </p>
 * utype 0 marks rows set by an admin, which the timed auto-add raises; rows from real draws keep
 * the column default 1.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("ball_bingo_rank")
public class BallBingoRank implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    @Version
    private Long version;
    private String playerName;
    /**
     * Total winnings, in the smallest money unit.
     */
    private Long score;
    private Integer utype;
}
