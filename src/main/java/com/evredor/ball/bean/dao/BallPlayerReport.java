/*
 * MyBatis-Plus entity for table ball_player_report: one player's recharge, withdrawal, bet, bingo
 * and rebate amounts under a ymd stamp.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.evredor.ball.utils.TimeUtil;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("ball_player_report")
public class BallPlayerReport extends BaseDAO implements Serializable {
    private Integer version;
    private Long playerId;
    private Long ymdStamp;
    private Long recharge;
    private Long withdrawal;
    private Long bet;
    private Long bingo;
    private Long rebate;
    /**
     * The tableName and time fields are not columns, so MyBatis-Plus never reads or writes them.
     */
    @TableField(exist = false)
    private String tableName;
    @TableField(exist = false)
    private Integer time;

    /**
     * This value is computed from ymdStamp by TimeUtil rather than stored. Jackson sees the getter
     * as a date property when writing JSON.
     */
    public String getDate() {
        return TimeUtil.longToStringYmd(ymdStamp);
    }
}
