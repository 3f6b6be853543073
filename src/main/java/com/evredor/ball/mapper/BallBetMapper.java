package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallBet;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 注单 Mapper 接口
 * </p>
 */
@Mapper
public interface BallBetMapper extends BaseMapper<BallBet> {
}
