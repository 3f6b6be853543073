/*
 * Adds a batch insert for BallPlayerAimMonth to the inherited CRUD. Its list has no @Param, so
 * MyBatis binds it under its default names.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallPlayerAimMonth;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 玩家月流水 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface BallPlayerAimMonthMapper extends BaseMapper<BallPlayerAimMonth> {

    int insertMult(List<BallPlayerAimMonth> list);
}
