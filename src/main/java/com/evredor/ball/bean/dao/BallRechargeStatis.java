/*
 * Holds one day's team recharge total for an ancestor, keyed by playerId and ymdStamp, in a table
 * chosen per agent at run time. equals ignores the BaseDAO columns.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * <p>
 * 充值统计 (one ancestor's team recharge total for one day)
 * </p>
 * Rows live in per-agent tables (tableName); version is checked by the mapper's own update.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@TableName("ball_recharge_statis")
public class BallRechargeStatis extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer version;
    private Long playerId;
    private Long ymdStamp;
    private Long money;

    /**
     * exist = false keeps this field out of generated SQL; it only carries the per-agent table
     * name into the custom mapper statements.
     */
    @TableField(exist = false)
    private String tableName;
}
