/*
 * Exposes the generic MyBatis-Plus CRUD calls for BallBingoRank rows and declares no statements of
 * its own.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallBingoRank;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BallBingoRankMapper extends BaseMapper<BallBingoRank> {
}
