/*
 * Gives MyBatis-Plus generic CRUD over BallApiConfig rows, registered through @Mapper.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallApiConfig;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BallApiConfigMapper extends BaseMapper<BallApiConfig> {
}
