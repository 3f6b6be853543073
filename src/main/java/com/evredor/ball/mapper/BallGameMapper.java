package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallGame;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 赛事 Mapper 接口
 * </p>
 */
@Mapper
public interface BallGameMapper extends BaseMapper<BallGame> {
}
