/*
 * Exposes the generic MyBatis-Plus CRUD calls for BallLoggerSafeRecharge rows and declares no
 * statements of its own.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BallLoggerSafeRechargeMapper extends BaseMapper<BallLoggerSafeRecharge> {
}
