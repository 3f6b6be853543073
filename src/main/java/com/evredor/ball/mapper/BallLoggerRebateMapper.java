/*
 * Adds two filtered summary reads to the generic CRUD for BallLoggerRebate rows.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallLoggerRebate;

import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface BallLoggerRebateMapper extends BaseMapper<BallLoggerRebate> {
    /**
     * Takes a free-form filter map, bound as query, and yields one BallLoggerRebate row holding
     * the summary.
     */
    BallLoggerRebate playerStatis(@Param("query")Map<String, Object> query);

    /**
     * MyBatis returns null here when the statement finds no row.
     */
    Long playerStatisFirstId(@Param("query")Map<String, Object> query);
}
