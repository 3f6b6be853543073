/*
 * MyBatis-Plus entity for table ball_bet_statis that holds a player's bet and bingo money, bet
 * count and ymdStamp.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.annotation.Version;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Set;

@TableName("ball_bet_statis")
@Data
@EqualsAndHashCode(callSuper = false)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BallBetStatis extends BaseDAO implements Serializable {
    /**
     * When MyBatis-Plus's optimistic-lock interceptor is active, each update matches on this
     * version and increments it, so a stale copy updates no row.
     */
    @Version
    private Integer  version;
    private Long playerId;
    private Long betMoney;
    private Long bingoMoney;
    private Integer betCount;
    private Long ymdStamp;
    private String betPlayer;

    /**
     * These two fields are never mapped to a column, so every generated insert, update and select
     * leaves them out.
     */
    @TableField(exist = false)
    private String tableName;
    @TableField(exist = false)
    private Set<String> countSet;
}
