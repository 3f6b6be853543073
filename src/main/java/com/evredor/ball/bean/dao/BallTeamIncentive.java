/*
 * Maps the ball_team_incentive table of team incentive settings through MyBatis-Plus, taking its
 * shared columns from BaseDAO, with Lombok generating accessors, constructors and a builder.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.evredor.ball.bean.dto.model.TeamIncentiveDto;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

/**
 * <p>
 * 团队激励配置表
 * </p>
 *
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
@TableName("ball_team_incentive")
public class BallTeamIncentive extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 是否自动打款,0-否，1=是
     */
    private Integer auto;
    /**
     * 目标金额 / 元
     */
    private Integer aimMoney;
    /**
     * 目标天数 /天
     */
    private Integer aimDays;
    /**
     * 状态，0-非上级线，1-上级线
     */
    private Integer status;
    /**
     * 规则/Q群等
     */
    private String rules;

    /**
     * This is not a column, so queries leave it null and inserts or updates ignore it; callers
     * must fill it themselves.
     */
    @TableField(exist = false)
    private List<TeamIncentiveDto> odds;


    /**
     * This field is also excluded from the table mapping, so it never reaches the database.
     */
    @TableField(exist = false)
    private String superTree;
}
