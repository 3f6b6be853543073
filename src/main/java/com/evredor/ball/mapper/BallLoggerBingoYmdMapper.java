package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallLoggerBingoYmd;

import org.apache.ibatis.annotations.Mapper;

/**
 * Exposes the generic MyBatis-Plus CRUD calls for BallLoggerBingoYmd rows and declares no
 * statements of its own.
 */
@Mapper
public interface BallLoggerBingoYmdMapper extends BaseMapper<BallLoggerBingoYmd> {
}
