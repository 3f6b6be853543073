/*
 * Gives MyBatis-Plus generic CRUD over BallProxyLogger rows, registered through @Mapper.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallProxyLogger;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BallProxyLoggerMapper extends BaseMapper<BallProxyLogger> {
}
