/*
 * Maps the ball_safe_config table of safe settings through MyBatis-Plus, taking its shared columns
 * from BaseDAO, with Lombok generating accessors, constructors and a builder.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.evredor.ball.bean.dto.model.SafeRewardConfigDto;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

/**
 * <p>
 * 保险柜配置表
 * </p>
 *
 */
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
@TableName("ball_safe_config")
public class BallSafeConfig extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 存入利息, 如10.35%
     */
    private String rate;
    /**
     * 是否直接到保险柜,0=否，1=是
     */
    private Integer toAll;
    /**
     * 赠送的金额gear=档次,total=总金额
     */
    private String rewardConfig;
    /**
     * 货币符号
     */
    private String symbol;
    /**
     * 是否现在H5页面,0-不展示 1-展示
     */
    private Integer showH5;

    /**
     * MyBatis-Plus treats this as a non-column field and skips it on reads and writes, so it stays
     * null until code fills it.
     */
    @TableField(exist = false)
    private List<SafeRewardConfigDto> odds;
}
