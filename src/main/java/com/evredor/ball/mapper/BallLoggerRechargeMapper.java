/*
 * Adds two queries for BallLoggerRecharge to the inherited CRUD. Both take the same criteria map,
 * bound as query; one returns a single id and the other returns a whole entity.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallLoggerRecharge;

import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 充值报表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface BallLoggerRechargeMapper extends BaseMapper<BallLoggerRecharge> {

    Long playerStatisFirstId(@Param("query") Map<String, Object> query);

    BallLoggerRecharge playerStatis(@Param("query") Map<String, Object> query);
}
