package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallLoggerMail;

import org.apache.ibatis.annotations.Mapper;

/**
 * Exposes the generic MyBatis-Plus CRUD calls for BallLoggerMail rows and declares no statements
 * of its own.
 */
@Mapper
public interface BallLoggerMailMapper extends BaseMapper<BallLoggerMail> {
}
