/*
 * Maps ball_player_aim, where each row notes that a player met the day's bet aim, together with
 * his tree position and his superiors by name. Year, month and week sit next to each day string,
 * so rows can be grouped by period with plain column comparisons, and the count from such a
 * grouping comes back through aimDays. There is no updatedAt column.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * <p>
 * 玩家日投注达标记录, one row per player and day the day aim was met
 * </p>
 * The day is kept twice: by bet (ymd, year, month, week) and by game start (start_*).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("ball_player_aim")
public class BallPlayerAim implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private Long createdAt;
    private Long playerId;
    private String playerName;
    /**
     * 层级 (vipRank)
     */
    private Integer step;
    /**
     * Stored on the row itself, so a query can filter by line or superior without joining
     * ball_player.
     */
    private String superTree;
    private String superiorName;
    private String topName;
    private String ymd;
    private Integer year;
    private Integer month;
    private Integer week;
    private Long startTime;
    private String startYmd;
    private Integer startYear;
    private Integer startMonth;
    private Integer startWeek;

    /**
     * Not a column: a count aliased as aim_days by the grouped queries.
     */
    @TableField(exist = false)
    private Integer aimDays;
}
