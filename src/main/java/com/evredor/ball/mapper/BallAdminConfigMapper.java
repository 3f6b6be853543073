/*
 * Gives MyBatis-Plus generic CRUD over BallAdminConfig rows, and @Component also registers it for
 * Spring component scanning.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallAdminConfig;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Component;

@Mapper
@Component
public interface BallAdminConfigMapper extends BaseMapper<BallAdminConfig> {
}
