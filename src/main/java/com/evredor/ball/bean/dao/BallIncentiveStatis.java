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
 * 团队激励统计: per ancestor, how many descendants reached the incentive aim
 * </p>
 * Rows live in per-agent tables (tableName, see BallIncentiveStatisServiceImpl), one per player;
 * version is checked by the mapper's own update.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@TableName("ball_incentive_statis")
public class BallIncentiveStatis extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer version;
    private Long playerId;
    private Integer counts;

    @TableField(exist = false)
    private String tableName;
}
