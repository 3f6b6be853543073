/*
 * Exposes the generic MyBatis-Plus CRUD calls for BallTeamIncentive rows and declares no
 * statements of its own.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallTeamIncentive;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BallTeamIncentiveMapper extends BaseMapper<BallTeamIncentive> {
}
