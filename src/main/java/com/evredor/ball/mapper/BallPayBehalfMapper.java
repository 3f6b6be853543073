/*
 * Gives MyBatis-Plus generic CRUD over BallPayBehalf rows, registered through @Mapper.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallPayBehalf;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BallPayBehalfMapper extends BaseMapper<BallPayBehalf> {
}
