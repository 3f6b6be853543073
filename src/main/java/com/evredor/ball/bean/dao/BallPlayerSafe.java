/*
 * MyBatis-Plus entity for table ball_player_safe, holding a player's balance, turnover totals,
 * total recharge and tree fields. JSON output drops null fields, and unknown properties are
 * ignored on input.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.annotation.Version;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("ball_player_safe")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BallPlayerSafe extends BaseDAO implements Serializable {
    /**
     * Marks the optimistic-lock column. When MyBatis-Plus's optimistic-lock interceptor is
     * registered, each update matches on the old version and increments it, so a stale copy
     * updates no rows.
     */
    @Version
    private Long version;
    private Long playerId;
    private String playerName;
    private String topName;
    private Long money;//余额
    private Long todayIncome;//今日流水
    private Long totalIncome;//总共流水
    private Integer step;//生成的层级数
    private String superTree;
    private Long totalRecharge;
    /**
     * The changeMoney, symbol and sortColumn fields are not columns; they travel only in memory or
     * JSON.
     */
    @TableField(exist = false)
    private Double changeMoney;
    @TableField(exist = false)
    private String symbol;
    @TableField(exist = false)
    private String sortColumn;
}
