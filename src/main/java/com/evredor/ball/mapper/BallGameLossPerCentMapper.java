/*
 * Gives MyBatis-Plus generic CRUD over BallGameLossPerCent rows, registered through @Mapper.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallGameLossPerCent;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BallGameLossPerCentMapper extends BaseMapper<BallGameLossPerCent> {
}
