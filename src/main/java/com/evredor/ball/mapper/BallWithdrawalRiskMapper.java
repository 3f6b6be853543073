/*
 * MyBatis mapper for BallWithdrawalRisk that adds one list query to the generic CRUD inherited
 * from BaseMapper.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallWithdrawalRisk;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface BallWithdrawalRiskMapper extends BaseMapper<BallWithdrawalRisk> {
    /**
     * The mapped SQL sees the filter map under the name query, and the rows come back as a plain
     * List rather than an IPage.
     */
    List<BallWithdrawalRisk> page(@Param(value = "query") Map<String, Object> param);
}
