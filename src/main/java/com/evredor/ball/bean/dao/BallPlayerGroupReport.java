/*
 * Holds one row of ball_player_group_report with a player's money and bet totals; fields marked
 * exist = false are not mapped to columns.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.evredor.ball.utils.TimeUtil;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.io.Serializable;

@TableName("ball_player_group_report")
@Data

@NoArgsConstructor
@AllArgsConstructor
@Builder
@EqualsAndHashCode(callSuper = false)
@ToString

public class BallPlayerGroupReport extends BaseDAO implements Serializable {
    private Integer version;

    private Long playerId;

    /**
     * The zero defaults hold only for the no-argument constructor, because Lombok's builder
     * ignores initializers that lack Builder.Default.
     */
    private Long ymdStamp = 0L;

    private Long recharge = 0L;

    private Long withdrawal = 0L;

    private Long bet = 0L;

    private Long bingo = 0L;

    private Integer betCount = 0;

    private String betPlayer;

    private Integer regPlayer;

    private String topUser;

    private String upUser;

    private String playerName;

    @TableField(exist = false)
    private String tableName;

    @TableField(exist = false)
    private Integer time;

    @TableField(exist = false)
    private String superTree;

    @TableField(exist = false)
    private String begin;

    /**
     * Formats ymdStamp through TimeUtil.longToStringYmd.
     */
    public String getDate() {
        return TimeUtil.longToStringYmd(this.ymdStamp);
    }

    /**
     * Net result as bingo minus bet, so bet 500 and bingo 800 give 300, or null if either total is
     * null.
     */
    public Long getWinLose() {
        if (this.bingo == null || this.bet == null) {
            return null;
        }
        return this.bingo - this.bet;
    }

}
